/*
 * Builds an RS256 JWT or a certificate thumbprint. setCertificate opens the key store and keeps
 * the first matching certificate and its private key. addHeader and addClaim collect name/value
 * pairs, and build either signs header.claims with the key or hashes the certificate.
 * setCertificate must succeed before build.
 */
package DravoDor;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;

/**
 * A JWT signed with the private key of a certificate (RS256), or in mode 2 the certificate's
 * SHA-1 thumbprint in hex. The certificate is a PKCS#12 file (OAuthJWTCertType PFXFILE, the
 * default) or a Java key store file (JKSFILE); the subject picks the entry whose subject holds it,
 * "*" the first entry with a key.
 */
public class JwtBuilder {
    /** Mode 2: build gives the certificate's thumbprint instead of a token. */
    public static final int MODE_THUMBPRINT = 2;

    /**
     * Defaults to 0, so build makes a signed token unless set to MODE_THUMBPRINT.
     */
    private int mode;
    private X509Certificate certificate;
    private PrivateKey key;
    /**
     * Pairs are written after alg and typ, in the order they were added.
     */
    private final ArrayList<String[]> header = new ArrayList<String[]>();
    private final ArrayList<String[]> claims = new ArrayList<String[]>();

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCertificate(int certType, String cert, String password, String subject) throws AuthException {
        // A null or empty password becomes an empty array, used both to open the store and to read
        // the key.
        char[] pwd = StringUtils.defaultIfEmpty(password, "").toCharArray();
        try (FileInputStream in = new FileInputStream(cert)) {
            KeyStore store = KeyStore.getInstance(certType == StringUtils.CERT_JKSFILE ? "JKS" : "PKCS12");
            store.load(in, pwd);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                X509Certificate c = (X509Certificate) store.getCertificate(alias);
                // Aliases are tried in store order and the first key entry whose distinguished
                // name contains the subject wins.
                if (store.isKeyEntry(alias) && ("*".equals(subject) || c.getSubjectX500Principal().getName().contains(subject))) {
                    this.certificate = c;
                    this.key = (PrivateKey) store.getKey(alias, pwd);
                    return;
                }
            }
        } catch (Exception e) {
            // A missing file, wrong password or wrong store type all end here.
            throw ErrorFactory.wrapWithMessage(e, "Unable to read the certificate " + cert + ": " + StringUtils.getMessage(e));
        }
        // Reached only when no alias matched.
        throw ErrorFactory.create(ErrorCategory.OAUTH, "The certificate {0} holds no private key for the subject {1}.", cert, subject);
    }

    /** As setCertificate; the options (Name=Value;...) change nothing in how the file is read. */
    public void setCertificateWithOptions(int certType, String cert, String password, String subject, String options) throws AuthException {
        setCertificate(certType, cert, password, subject);
    }

    public void addHeader(String name, String value) {
        this.header.add(new String[] { name, value });
    }

    public void addClaim(String name, String value) {
        this.claims.add(new String[] { name, value });
    }

    public String build() throws AuthException {
        try {
            if (this.mode == MODE_THUMBPRINT) {
                StringBuilder hex = new StringBuilder();
                // SHA-1 over the DER encoding, two uppercase hex digits per byte, so 40
                // characters.
                for (byte b : MessageDigest.getInstance("SHA-1").digest(this.certificate.getEncoded())) {
                    hex.append(String.format("%02X", b));
                }
                return hex.toString();
            }
            // The header starts with alg and typ, so added pairs follow with a comma; the claims
            // start from a bare "{".
            String text = part(this.header, "{\"alg\":\"RS256\",\"typ\":\"JWT\"") + "." + part(this.claims, "{");
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(this.key);
            s.update(StringUtils.toBytes(text));
            // The result is the three parts header.claims.signature, each base64url without
            // padding.
            return text + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private static String part(ArrayList<String[]> values, String start) {
        StringBuilder json = new StringBuilder(start);
        for (String[] v : values) {
            // A comma goes in whenever more than "{" is written, so the first claim gets none.
            // Example: ("exp","600"), ("iss","x") give {"exp":600,"iss":"x"}.
            json.append(json.length() > 1 ? "," : "").append('"').append(JsonEscape.escape(v[0])).append("\":");
            // Numeric values are written unquoted; all others are quoted strings.
            json.append(StringUtils.isNumeric(v[1]) ? v[1] : "\"" + JsonEscape.escape(v[1]) + "\"");
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(StringUtils.toBytes(json.append('}').toString()));
    }
}
