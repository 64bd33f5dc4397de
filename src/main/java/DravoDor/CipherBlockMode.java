package DravoDor;

/**
 * Block cipher over a fixed key schedule of four round-key words.
 */
class CipherBlockMode extends BlockCipherBase {
    private int[] roundKeys;
    private int rounds;
    private int mode;

    CipherBlockMode(byte[] key, byte[] data, int i, int len, int r, int m, int flags) {
        super(data, 8, 8, i, len, flags);
        roundKeys = new int[4];
        rounds = 32;
        mode = 0;
        // The key is expanded before the round count and mode are stored; blocks are chained and
        // padded, as in BlockCipherStream, which decrypts what this class encrypts.
        CipherKeySetup.setupKey(key, roundKeys);
        rounds = r;
        mode = m;
        chained = true;
        padded = true;
    }

    @Override
    protected void process() throws Exception {
        CipherKeySetup.processBlock(buffer, roundKeys, rounds, mode);
    }
}
