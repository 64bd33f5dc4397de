/*
 * Encodes an elliptic-curve public key as a DER sequence. The sequence holds an algorithm sequence
 * (the id-ecPublicKey OID, then curveName written as an OID) and then publicKey as a bit string.
 * The sequence is appended to the caller's writer.
 */
package DravoDor;

class EcPublicKeyInfo extends Asn1Decoder
{
  String curveName;
  byte[] publicKey;

  public EcPublicKeyInfo()
  {
    expectedTag = 0x30;
  }

  @Override
  public void encodeTo( DerWriter writer ) throws Asn1Exception
  {
    DerWriter aid = new DerWriter();
    aid.startSequence();
    aid.writeOid( "1.2.840.10045.2.1" ); // id-ecPublicKey
    aid.writeOid( curveName );

    DerWriter spki = new DerWriter();
    spki.startSequence();
    spki.appendEncoded( aid.toByteArray() );
    spki.writeBits( publicKey , 3 );

    writer.appendEncoded( spki.toByteArray() );
  }
}
