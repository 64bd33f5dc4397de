/*
 * Encrypts and decrypts a byte array in place with XXTEA, under a key held as four ints. Each four
 * bytes are read as one big-endian word, the words are mixed over several rounds, and the results
 * are written back over the same bytes. loadKey turns 16 key bytes into that four-int array.
 */
package DravoDor;

public class XxteaCipher extends XxteaCipherSpec {
    private static int readInt(byte[] data, int offset) {
        // The byte at offset supplies the high eight bits. The masks drop the sign bits that
        // widening a negative byte spreads, so byte 0xFF at offset+3 adds 255, not -1.
        return data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
    }

    private static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Reads keyBytes[0..15] as four big-endian words. key needs room for four ints, and keyBytes
     * needs at least 16 bytes.
     */
    static void loadKey(byte[] keyBytes, int[] key) {
        for (int i = 0; i < 4; ++i)
            key[i] = readInt(keyBytes, i * 4);

    }

    static void encrypt(byte[] data, int[] key) {
        int n = data.length >>> 2;
        // Round count falls as blocks grow: n = 2 gives 32 rounds, n = 8 gives 12. XXTEA needs two
        // words at least, so under 8 bytes the data is left unchanged. Bytes past the last whole four
        // are left unchanged.
        if (n < 2) return;
        int rounds = 52 / n + 6;
        int delta = -1640531527;
        int sum = 0;
        int[] v = new int[n];
        int i;
        for (i = 0; i < v.length; ++i)
            v[i] = readInt(data, i * 4);

        i = 0;
        int z = v[n - 1];

        int p;
        for (; rounds > 0; --rounds) {
            sum += delta;
            int e = sum >>> 2 & 3;

            int next;
            int y;
            for (p = 0; p < n - 1; ++p) {
                next = p + 1;
                y = v[next];
                v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
                z = v[p];
            }

            y = v[0];
            // The last word wraps round: its right-hand neighbour is v[0]. p equals n-1 here, and
            // that picks its key word.
            v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
            z = v[n - 1];
        }

        for (p = 0; p < n; ++p)
            writeInt(v[p], data, p * 4);

    }

    static void decrypt(byte[] data, int[] key) {
        int n = data.length >>> 2;
        if (n < 2) return;
        int rounds = 52 / n + 6;
        int delta = -1640531527;
        // Decryption starts from the sum that encryption ended on, delta times rounds, with int
        // overflow wrapping the same way in both directions. It walks the words backward, undoing
        // each step, until the sum returns to zero.
        int initialSum = delta * rounds;
        int[] v = new int[n];

        int i;
        for (i = 0; i < v.length; ++i)
            v[i] = readInt(data, i * 4);

        int y = v[0];

        int p;
        for (int sum = initialSum; sum != 0; sum -= delta) {
            int e = sum >>> 2 & 3;

            int previous;
            int z;
            for (p = n - 1; p > 0; --p) {
                previous = p - 1;
                z = v[previous];
                v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
                y = v[p];
            }

            z = v[n - 1];
            v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
            y = v[0];
        }

        for (p = 0; p < n; ++p)
            writeInt(v[p], data, p * 4);

    }
}
