package DravoDor;

/**
 * The error of the byte-level parts (ASN.1, codecs, sockets): a numeric code and a message.
 * Unchecked: it is thrown from methods that declare nothing.
 */
public class Asn1Exception extends RuntimeException {
    private final int code;

    public Asn1Exception(int code, String message) {
        super(message);
        this.code = code;
    }

    public Asn1Exception(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = -1;
    }

    public int getCode() {
        return this.code;
    }
}
