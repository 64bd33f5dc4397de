package DravoDor;

/**
 * The certificate handler that is not enabled and is told nothing.
 */
public class NoCertificateHandler implements CertificateHandler {
    public static final NoCertificateHandler DEFAULT = new NoCertificateHandler();

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void handle(Logger logger, byte[] certificate, Object state, boolean[] accept) {
    }
}
