/*
 * Holds cipher settings of a 256-bit key and a 128-bit block and IV. It produces random keys and
 * IVs sized from those bit counts. It also builds an encryptor or decryptor for the current mode,
 * using the key-wrap cipher when the mode is 7.
 */
package DravoDor;

public class AesCipherConfig extends CipherBase {
   public AesCipherConfig() {
      this.keySizes = new SizeRange[]{new SizeRange(128, 256, 64)};
      this.blockSizes = new SizeRange[]{new SizeRange(128, 128, 0)};
      this.ivBits = 128;
      this.blockBits = 128;
      this.keyBits = 256;
      this.mode = 1;
      this.padding = 1;
   }

   @Override
   public void generateKey() throws CryptoException {
      // The key length in bytes comes from keyBits, so the default of 256 bits draws 32 random
      // bytes; setting keyBits before this call changes the length.
      this.setKey(RandomBytes.generate(this.keyBits / 8));
   }

   @Override
   public void generateIv() throws CryptoException {
      // With ivBits at 128 this draws 16 random bytes.
      this.setIv(RandomBytes.generate(this.ivBits / 8));
   }

   @Override
   public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
      // Mode 7 uses AesKeyWrapCipher, and the IV is not used.
      if (this.mode == 7) {
         return new AesKeyWrapCipher(key, false);
      }
      return new BlockDecryptor(key, iv, this.mode, this.padding, this.blockBits);
   }

   @Override
   public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
      // Follows the same mode switch as createDecryptor, except that true tells the key-wrap
      // cipher to encrypt.
      if (this.mode == 7) {
         return new AesKeyWrapCipher(key, true);
      }
      return new BlockEncryptor(key, iv, this.mode, this.padding, this.blockBits);
   }
}
