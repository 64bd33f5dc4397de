/*
 * Describes an XXTEA cipher with a 128-bit key and 64-bit IV and block, and builds an XxteaEngine
 * with the same settings for either direction.
 */
package DravoDor;

public class XxteaCipherSpec extends CipherBase
{
  public XxteaCipherSpec()
  {
    keySizes = new SizeRange[1];
    // The key must be exactly 128 bits.
    keySizes[0] = new SizeRange( 128 , 128 , 0 );

    blockSizes = new SizeRange[1];
    // Blocks run from 64 bits upward in 32-bit steps.
    blockSizes[0] = new SizeRange( 64 , 2147483615, 32 );

    ivBits = 64;
    blockBits = 64;
    keyBits = 128;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey() throws CryptoException
  {
    // keyBits=128, so 16 random bytes.
    setKey( RandomBytes.generate( keyBits / 8 ) );
  }

  @Override
  public void generateIv() throws CryptoException
  {
    // ivBits=64, so 8 random bytes.
    setIv( RandomBytes.generate( ivBits / 8 ) );
  }

  @Override
  public CipherEngine createDecryptor( byte[] key, byte[] iv_nonce ) throws CryptoException
  {
    // ivBits/8 passes 8. The encryptor gets the same arguments.
    return new XxteaEngine( key, iv_nonce, mode, padding, ivBits/8, blockBits );
  }

  @Override
  public CipherEngine createEncryptor( byte[] key, byte[] iv_nonce ) throws CryptoException
  {
    return new XxteaEngine( key, iv_nonce, mode, padding, ivBits/8, blockBits );
  }
}
