package DravoDor;

class AesGcmEngine extends BlockCipherBase
{
  private GaloisCounterMode gcm = new GaloisCounterMode();

  AesGcmEngine( byte key[] , byte iv_nonce[] , int tagLen , long messageLen ) throws CryptoException
  {
    // GCM counts its own blocks, so the superclass neither chains nor pads: it only hands the data
    // (the message, then tagLen bytes for the tag) to gcm in 64-byte pieces. The key goes only to
    // gcm.
    super( iv_nonce , 64 , 64 , 2 , 1 , 64 );
    gcm.init( key , iv_nonce , messageLen , tagLen );
  }

  @Override
  protected void process() throws Exception
  {
    // Each call passes buffer to gcm.
    gcm.update( buffer , encrypting );
  }
}
