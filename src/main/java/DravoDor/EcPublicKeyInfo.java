package DravoDor;

class EcPublicKeyInfo extends Asn1Decoder
{
  String curveName;
  byte[] publicKey;

  public EcPublicKeyInfo()
  {
    // 0x30 is the DER SEQUENCE tag.
    m = 0x30;
  }

  @Override
  public void encodeTo( DerWriter writer ) throws Asn1Exception
  {
    DerWriter aid = new DerWriter();
    aid.z();
    aid.b( "1.2.840.10045.2.1" ); // id-ecPublicKey
    aid.b( curveName );

    DerWriter spki = new DerWriter();
    spki.z();
    spki.a( aid.C() );
    // Tag 3 is the DER BIT STRING that carries the key bytes.
    spki.d( publicKey , 3 );

    writer.a( spki.C() );
  }
}
