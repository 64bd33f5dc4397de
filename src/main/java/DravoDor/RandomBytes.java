/*
 * Gives fresh random bytes in two ways: the static generate returns a new array, while an instance
 * is used as setLength, then generate, then getBytes. Before generate runs, getBytes returns an
 * empty array, and all instances share one SecureRandom.
 */
package DravoDor;

import java.security.SecureRandom;

/**
 * Random bytes for keys and IVs, from the JDK's SecureRandom.
 */
public class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();
    private int length;
    private byte[] bytes = new byte[0];

    public static byte[] generate(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void generate() {
        this.bytes = generate(this.length);
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
