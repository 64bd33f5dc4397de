package DravoDor;

class AesGcmEngine extends BlockCipherBase
{
  private GaloisCounterMode gcm = new GaloisCounterMode();
  private final long length;

  AesGcmEngine( byte key[] , byte iv_nonce[] , int tagLen , long messageLen ) throws CryptoException
  {
    // GCM counts its own blocks, so the superclass neither chains nor pads: it only hands the data
    // (the message, then tagLen bytes for the tag) to gcm in 64-byte pieces. The key goes only to
    // gcm.
    super( iv_nonce , 64 , 64 , 2 , 1 , 64 );
    gcm.init( key , iv_nonce , messageLen , tagLen );
    length = messageLen + tagLen;
  }

  @Override
  protected byte[] transform( boolean encrypt , byte[] data ) throws CryptoException
  {
    // A decryption must be given the whole tag to check: input short of it is refused.
    if ( !encrypt && data.length < length )
      throw new CryptoException( "The authentication tag does not match." );
    return super.transform( encrypt , data );
  }

  @Override
  protected void process() throws Exception
  {
    // Each call passes buffer to gcm.
    gcm.update( buffer , encrypting );
  }
}
