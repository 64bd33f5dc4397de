/*
 * Loads a certificate and its private key from a PKCS#12 file named in the request's settings,
 * then produces SHA256withRSA signatures with that key. The constructor is private, so create must
 * succeed before getCertificate or sign can be used.
 */
package DravoDor;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The X.509 identity an IAM Roles Anywhere session is asked with: the certificate and private key
 * of the PKCS#12 file AWSCertificate (password AWSCertificatePassword), which signs the request.
 */
public class RolesAnywhereIdentity {
    private final X509Certificate certificate;
    private final PrivateKey key;

    private RolesAnywhereIdentity(X509Certificate certificate, PrivateKey key) {
        this.certificate = certificate;
        this.key = key;
    }

    public static RolesAnywhereIdentity create(RequestContext context) throws AuthException {
        String file = context.getProperty("AWSCertificate");
        if (StringUtils.isEmpty(file)) {
            throw ErrorFactory.create(ErrorCategory.AWS, "The AWSCertificate must be specified for IAM Roles Anywhere.");
        }
        // With no password property, an empty char array opens the store.
        char[] password = StringUtils.defaultIfEmpty(context.getProperty("AWSCertificatePassword"), "").toCharArray();
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            // Takes the first alias the store lists that is a key entry and skips certificate-only
            // entries. If there is none, the loop ends and the no-key error below is thrown.
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    return new RolesAnywhereIdentity((X509Certificate) store.getCertificate(alias), (PrivateKey) store.getKey(alias, password));
                }
            }
        } catch (Exception e) {
            // Any failure in opening, loading or reading the store, such as a wrong password or a
            // missing file, is reported with the file name.
            throw ErrorFactory.wrapWithMessage(e, "Unable to read the certificate " + file + ": " + StringUtils.getMessage(e));
        }
        throw ErrorFactory.create(ErrorCategory.AWS, "The certificate {0} holds no private key.", file);
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    /** The SHA256withRSA signature of the text. */
    public byte[] sign(String text) throws AuthException {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(this.key);
            // The text is signed as its UTF-8 bytes.
            s.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return s.sign();
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
