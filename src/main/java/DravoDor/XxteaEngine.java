package DravoDor;

/**
 * The engine of the XXTEA spec (XxteaCipherSpec): XXTEA over blocks of blockBits (64 and up, in
 * steps of 32), chained and padded by the spec's mode and padding, with an IV of ivBytes.
 */
class XxteaEngine extends BlockCipherBase {
    private final int[] key = new int[4];

    XxteaEngine(byte[] key, byte[] iv, int mode, int padding, int ivBytes, int blockBits) {
        super(iv, blockBits / 8, ivBytes, mode, padding, blockBits);
        XxteaCipher.loadKey(key, this.key);
        chained = true;
        padded = true;
    }

    @Override
    protected void process() throws Exception {
        // OFB and CFB run the block function forward in both directions.
        if (encrypting || chainMode == 3 || chainMode == 4) {
            XxteaCipher.encrypt(buffer, key);
        } else {
            XxteaCipher.decrypt(buffer, key);
        }
    }
}
