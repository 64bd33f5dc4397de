package DravoDor;

/**
 * Chained, padded cipher over 8-byte blocks with a four-int expanded key.
 */
class BlockCipherStream extends BlockCipherBase {
 private int[] key = new int[4];
 private int rounds = 32;
 private int mode = 0;

 BlockCipherStream(byte[] key, byte[] iv, int direction, int level, int rounds, int mode, int bufferSize) {
     super(iv, 8, 8, direction, level, bufferSize);
     CipherKeySetup.setupKey(key, this.key);
     this.rounds = rounds;
     this.mode = mode;
     chained = true;
     padded = true;
 }

 @Override
 protected void process() throws Exception {
     // Directions 4 and 3 run the forward transform; every other direction runs the inverse.
     if (direction == 4 || direction == 3) {
         CipherKeySetup.processBlock(buffer, key, rounds, mode);
     } else {
         CipherKeySetup.processBlockInverse(buffer, key, rounds, mode);
     }

 }
}
