package DravoDor;

/**
 * Chained, padded cipher over 8-byte blocks with a four-int expanded key.
 */
class TeaDecryptor extends BlockCipherBase {
 private int[] key = new int[4];
 private int rounds = 32;
 private int variant = 0;

 TeaDecryptor(byte[] key, byte[] iv, int chainMode, int padding, int rounds, int variant, int feedbackBits) {
     super(iv, 8, 8, chainMode, padding, feedbackBits);
     TeaCipher.setupKey(key, this.key);
     this.rounds = rounds;
     this.variant = variant;
     chained = true;
     padded = true;
 }

 @Override
 protected void process() throws Exception {
     // Chain modes 4 and 3 (CFB, OFB) run the forward transform; every other mode runs the inverse.
     if (chainMode == 4 || chainMode == 3) {
         TeaCipher.processBlock(buffer, key, rounds, variant);
     } else {
         TeaCipher.processBlockInverse(buffer, key, rounds, variant);
     }

 }
}
