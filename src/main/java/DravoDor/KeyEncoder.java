package DravoDor;

/**
 * The DER reader that a reply is decoded with.
 */
class KeyEncoder extends Asn1Decoder {
}
