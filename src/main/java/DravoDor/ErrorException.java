package DravoDor;

import java.io.IOException;

/**
 * An Asn1Exception of the stream and control parts, also made around an IOException so that
 * methods declaring nothing can pass it on.
 */
public class ErrorException extends Asn1Exception {
    public ErrorException(int code, String message) {
        super(code, message);
    }

    public ErrorException(IOException cause) {
        super(cause);
    }
}
