package DravoDor;

public class AeadCipherSpec extends CipherBase
{
  public AeadCipherSpec()
  {
    i = new nab[1];
    i[0] = new nab( 128 , 128 , 0 );

    h = new nab[1];
    h[0] = new nab( 64 , 2147483615, 32 );

    d_2 = 64;
    e = 64;
    c = 128;
    j = 1;
    k = 1;
  }

  @Override
  public void initEncryption() throws CryptoException
  {
    // c=128, so 16 random bytes.
    c( RandomBytes.a( c / 8 ) );
  }

  @Override
  public void initDecryption() throws CryptoException
  {
    // d_2=64, so 8 random bytes.
    b( RandomBytes.a( d_2 / 8 ) );
  }

  @Override
  public Cipher createDecryptor( byte[] key, byte[] iv_nonce ) throws CryptoException
  {
    // d_2/8 passes 8. The encryptor gets the same arguments.
    return new nh( key, iv_nonce, j, k, d_2/8, e );
  }

  @Override
  public Cipher createEncryptor( byte[] key, byte[] iv_nonce ) throws CryptoException
  {
    return new oh( key, iv_nonce, j, k, d_2/8, e );
  }
}
