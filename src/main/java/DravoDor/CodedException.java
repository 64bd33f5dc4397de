/*
 * Asn1Exception subtype built from a numeric code and a message.
 */
package DravoDor;

class CodedException extends Asn1Exception {
    CodedException(int code, String message) {
        super(code, message);
    }
}
