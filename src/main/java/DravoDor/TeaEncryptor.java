package DravoDor;

/**
 * Block cipher over a fixed key schedule of four round-key words.
 */
class TeaEncryptor extends BlockCipherBase {
    private int[] roundKeys;
    private int rounds;
    private int variant;

    TeaEncryptor(byte[] key, byte[] iv, int chainMode, int padding, int rounds, int variant, int feedbackBits) {
        super(iv, 8, 8, chainMode, padding, feedbackBits);
        roundKeys = new int[4];
        this.rounds = 32;
        this.variant = 0;
        // The key is expanded before the round count and variant are stored; blocks are chained and
        // padded, as in TeaDecryptor, which decrypts what this class encrypts.
        TeaCipher.setupKey(key, roundKeys);
        this.rounds = rounds;
        this.variant = variant;
        chained = true;
        padded = true;
    }

    @Override
    protected void process() throws Exception {
        TeaCipher.processBlock(buffer, roundKeys, rounds, variant);
    }
}
