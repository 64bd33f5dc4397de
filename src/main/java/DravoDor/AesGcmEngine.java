package DravoDor;

class AesGcmEngine extends BlockCipherBase
{
  private rbb gcm = new rbb();

  AesGcmEngine( byte key[] , byte iv_nonce[] , int tagLen , int protocolError , long messageLen , int padZerosInPlainText )
  {
    // The superclass receives the nonce, tag length and protocol error, and the key goes only to
    // gcm.
    super( iv_nonce , 64 , 64 , tagLen , protocolError , 64 );
    gcm.a( key , iv_nonce , messageLen , padZerosInPlainText );

    k_2 = true;
    b = true;
    c = true;
  }

  @Override
  protected void process() throws Exception
  {
    // Each call passes g to gcm.
    gcm.a( g );
  }
}
