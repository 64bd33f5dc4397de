package DravoDor;

/**
 * The error of the cipher classes: a bad key, mode, padding or authentication tag, or a failure of
 * the JDK's javax.crypto underneath.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
