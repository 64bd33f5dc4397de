package DravoDor;

/**
 * The TEA family on one 8-byte block of two big-endian words: the key as four words, and a block
 * run forward or back by rounds cycles. Variant 0 is TEA, variant 1 XTEA.
 */
class TeaCipher {
    private static final int DELTA = 0x9E3779B9;

    /** The 16-byte key as four big-endian words, as XXTEA reads it. */
    static void setupKey(byte[] keyBytes, int[] key) {
        XxteaCipher.loadKey(keyBytes, key);
    }

    static void processBlock(byte[] block, int[] k, int rounds, int variant) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            if (variant == 1) {
                v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
            } else {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
        }
        writeInt(v0, block, 0);
        writeInt(v1, block, 4);
    }

    static void processBlockInverse(byte[] block, int[] k, int rounds, int variant) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            if (variant == 1) {
                v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
                sum -= DELTA;
                v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
            } else {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
        }
        writeInt(v0, block, 0);
        writeInt(v1, block, 4);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    private static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
