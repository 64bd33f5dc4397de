package DravoDor;

/**
 * The DER encoding of one value.
 */
class DerBytes {
    byte[] value;

    DerBytes(byte[] value) {
        this.value = value;
    }
}
