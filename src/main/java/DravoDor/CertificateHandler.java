package DravoDor;

/**
 * Told of the server certificate a connection was offered and whether it was accepted; when
 * enabled, the certificate is checked against the request's sslcert setting first.
 */
public interface CertificateHandler {
    boolean isEnabled();

    void handle(Logger logger, byte[] certificate, Object state, boolean[] accept);
}
