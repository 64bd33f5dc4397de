package DravoDor;

/**
 * The DER reader that a reply is decoded with.
 */
class ReplyDecoder extends Asn1Decoder {
}
