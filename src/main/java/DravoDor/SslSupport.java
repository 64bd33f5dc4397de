package DravoDor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * Checks a server certificate against the sslcert setting (PEM text or a certificate file, "*" for
 * any certificate), and writes status lines of a connection to its log.
 */
public final class SslSupport {
    private SslSupport() {
    }

    /**
     * Throws unless the certificate is one that sslcert names; with no sslcert the certificate must
     * already be accepted.
     */
    public static void verifyWith(Request request, String sslcert, String status, byte[] certificate, boolean accepted) throws Exception {
        if (StringUtils.isEmpty(sslcert)) {
            if (!accepted) {
                throw ErrorFactory.create("The server certificate was not trusted: " + status);
            }
            return;
        }
        if ("*".equals(sslcert.trim())) {
            return;
        }
        byte[] data = sslcert.contains("-----BEGIN") ? StringUtils.toBytes(sslcert) : Files.readAllBytes(new File(sslcert).toPath());
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
            if (Arrays.equals(c.getEncoded(), certificate)) {
                return;
            }
        }
        throw ErrorFactory.create("The server certificate does not match the SSLServerCert value.");
    }

    /** Whether the certificate is accepted: already so, or named by the request's sslcert. */
    public static boolean verify(Request request, String status, byte[] certificate, boolean accepted) throws Exception {
        if (accepted) {
            return true;
        }
        String sslcert = request.getString("sslcert");
        if (StringUtils.isEmpty(sslcert)) {
            return false;
        }
        verifyWith(request, sslcert, status, certificate, false);
        return true;
    }

    /** Writes a status line under the category, led by the source's name. */
    public static void logStatus(Logger logger, LogCategory category, String source, String message) {
        if (logger != null) {
            logger.log(2, category.prefixed(source), message);
        }
    }
}
