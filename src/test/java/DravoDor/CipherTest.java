/*
 * Tests for the cipher engines. Each engine is fed through one sequence: setInput, then encrypt or
 * decrypt, then getOutput. Encrypted output has to decrypt to the same bytes under the right key
 * and has to fail or differ under a wrong one. AES output is compared with the JDK's Cipher, and
 * XTEA and XXTEA results are compared with fixed block answers. The envelope format of
 * BlockCipherHelper is opened step by step with the JDK to pin down its byte layout.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CipherTest {
    /**
     * Deterministic filler in which byte i is the low 8 bits of i*31+seed. For example, length 3
     * with seed 1 gives 1, 32, 63. A different seed gives a different key or message of the same
     * length.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    /**
     * The engine holds the input between calls, so setInput has to come before encrypt or decrypt,
     * and getOutput is read only after them.
     */
    private static byte[] run(CipherEngine engine, byte[] data, boolean encrypt) throws CryptoException {
        engine.setInput(data);
        if (encrypt) {
            engine.encrypt();
        } else {
            engine.decrypt();
        }
        return engine.getOutput();
    }

    /**
     * A CryptoException counts as not giving the data back. The wrong-key checks therefore pass
     * whether the engine rejects bad padding or returns other bytes.
     */
    private static boolean givesBack(CipherEngine dec, byte[] cipherText, byte[] data) {
        try {
            return Arrays.equals(data, run(dec, cipherText, false));
        } catch (CryptoException e) {
            return false;
        }
    }

    @Test
    void xxteaSpecRoundTrip() throws Exception {
        XxteaCipher spec = new XxteaCipher();
        spec.padding = 2;
        spec.generateKey();
        spec.generateIv();
        for (int len : new int[] {0, 5, 8, 13, 40}) {
            byte[] data = bytes(len, len);
            byte[] c = run(spec.createEncryptor(spec.key, spec.iv), data, true);
            // With padding 2 every length grows to the next multiple of 8, and at least one byte
            // is always added. So 0 gives 8, 5 gives 8, 8 gives 16, 13 gives 16 and 40 gives 48.
            assertEquals((len / 8 + 1) * 8, c.length);
            assertArrayEquals(data, run(spec.createDecryptor(spec.key, spec.iv), c, false));
            assertFalse(givesBack(spec.createDecryptor(bytes(16, 1), spec.iv), c, data));
        }
    }

    @Test
    void teaFamilyBlockFunctions() throws Exception {
        // Published answers for a zero key and block: TEA, XTEA (32 cycles), XXTEA (two words).
        assertEquals("41ea3a0a94baa940", hex(run(new TeaEncryptor(new byte[16], null, 2, 1, 32, 0, 64), new byte[8], true)));
        // Only the sixth argument differs from the line above, so the same zero key and zero block
        // must give a different answer for each variant.
        assertEquals("dee9d4d8f7131ed9", hex(run(new TeaEncryptor(new byte[16], null, 2, 1, 32, 1, 64), new byte[8], true)));
        byte[] b = new byte[8];
        // The static form works in place on the byte array and takes the key as four ints.
        XxteaCipher.encrypt(b, new int[4]);
        assertEquals("053704ab575d8c80", hex(b));
        // XXTEA needs two words: 4-7 bytes stay as they are; longer data comes back.
        int[] key = new int[4];
        // Fills the four key ints from 16 key bytes, so the round trips below use a key that is
        // not all zero.
        XxteaCipher.loadKey(bytes(16, 3), key);
        for (int len : new int[] {3, 6, 12, 30}) {
            byte[] data = bytes(len, 9);
            byte[] c = data.clone();
            XxteaCipher.encrypt(c, key);
            // Lengths 3 and 6 have fewer than two whole words and must come back unchanged.
            // Lengths 12 and 30 must change. Length 30 is not a multiple of 4, and it still
            // round-trips at 76.
            assertEquals(len >= 8, !Arrays.equals(data, c));
            XxteaCipher.decrypt(c, key);
            assertArrayEquals(data, c);
        }
    }

    @Test
    void teaEnginesRoundTrip() throws Exception {
        byte[] key = bytes(16, 5);
        byte[] iv = bytes(8, 7);
        // Both variants are run in modes 1 to 4, with padding 2 and 32 cycles. The lengths include
        // empty and unaligned input.
        for (int variant = 0; variant < 2; variant++) {
            for (int mode = 1; mode <= 4; mode++) {
                for (int len : new int[] {0, 3, 8, 21}) {
                    byte[] data = bytes(len, mode);
                    byte[] c = run(new TeaEncryptor(key, iv, mode, 2, 32, variant, 64), data, true);
                    assertArrayEquals(data, run(new TeaDecryptor(key, iv, mode, 2, 32, variant, 64), c, false));
                    assertFalse(givesBack(new TeaDecryptor(bytes(16, 6), iv, mode, 2, 32, variant, 64), c, data));
                }
            }
        }
        // CFB with 8-bit feedback and no padding keeps the length.
        byte[] data = bytes(11, 2);
        byte[] c = run(new TeaEncryptor(key, iv, 4, 1, 32, 1, 8), data, true);
        // The 11 input bytes give exactly 11 output bytes.
        assertEquals(11, c.length);
        assertArrayEquals(data, run(new TeaDecryptor(key, iv, 4, 1, 32, 1, 8), c, false));
    }

    @Test
    void aesConfigRoundTrip() throws Exception {
        AesCipherConfig aes = new AesCipherConfig();
        aes.generateKey();
        aes.generateIv();
        // generateKey makes a 32-byte key and generateIv a 16-byte IV, which sizes both for
        // AES-256 in CBC.
        assertEquals(32, aes.key.length);
        assertEquals(16, aes.iv.length);
        aes.mode = 2;
        aes.padding = 2;
        byte[] data = bytes(37, 1);
        byte[] c = run(aes.createEncryptor(aes.key, aes.iv), data, true);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.key, "AES"), new IvParameterSpec(aes.iv));
        // Mode 2 with padding 2 must match the JDK's AES/CBC/PKCS5Padding byte for byte. The 37
        // data bytes become 48.
        assertArrayEquals(jdk.doFinal(data), c);
        assertArrayEquals(data, run(aes.createDecryptor(aes.key, aes.iv), c, false));
        // Mode 7 wraps a key with no IV.
        aes.mode = 7;
        byte[] wrapped = run(aes.createEncryptor(aes.key, null), bytes(32, 4), true);
        // Wrapping the 32-byte key gives output eight bytes longer than its input.
        assertEquals(40, wrapped.length);
        assertArrayEquals(bytes(32, 4), run(aes.createDecryptor(aes.key, null), wrapped, false));
        // A 20-byte key is none of the AES key sizes 16, 24 or 32, so setKey refuses it.
        assertThrows(CryptoException.class, () -> aes.setKey(new byte[20]));
    }

    @Test
    void aesGcmRoundTripAndTag() throws Exception {
        byte[] key = bytes(16, 8);
        byte[] iv = bytes(12, 3);
        byte[] message = bytes(70, 2);
        // The buffer holds the 70 message bytes plus 16 spare bytes. The result must equal the
        // JDK's 86 bytes of ciphertext followed by the 128-bit tag.
        byte[] c = run(new AesGcmEngine(key, iv, 16, 70), Arrays.copyOf(message, 86), true);
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        assertArrayEquals(jdk.doFinal(message), c);
        // Decrypting returns the whole 86-byte buffer, with the message first and the 16 tag
        // positions zero.
        assertArrayEquals(Arrays.copyOf(message, 86), run(new AesGcmEngine(key, iv, 16, 70), c, false));
        // Flipping one bit in the last tag byte must make decryption fail.
        c[85] ^= 1;
        assertThrows(CryptoException.class, () -> run(new AesGcmEngine(key, iv, 16, 70), c, false));
    }

    @Test
    void aesGcmRefusesAMissingTag() throws Exception {
        byte[] key = bytes(16, 8);
        byte[] iv = bytes(12, 3);
        byte[] c = run(new AesGcmEngine(key, iv, 16, 64), Arrays.copyOf(bytes(64, 2), 80), true);
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The JDK rejects ciphertext with no tag at all.
        assertThrows(AEADBadTagException.class, () -> jdk.doFinal(c, 0, 64));
        // The engine must also refuse input that lacks the tag, whether it holds exactly the 64
        // message bytes or is cut short at 30.
        assertThrows(CryptoException.class, () -> run(new AesGcmEngine(key, iv, 16, 64), Arrays.copyOf(c, 64), false));
        assertThrows(CryptoException.class, () -> run(new AesGcmEngine(key, iv, 16, 64), Arrays.copyOf(c, 30), false));
    }

    @Test
    void envelopeIsCbcAsTheJdkOpensIt() throws Exception {
        // Two equal blocks of data; the data key opens with the key IV, the data with a zero IV.
        byte[] key = bytes(32, 6);
        // The sealed layout is a 16-byte IV, then the data key encrypted under the given key, then
        // the data encrypted under the data key with a zero IV, all in CBC with no padding.
        byte[] sealed = new BlockCipherHelper().encrypt(key, new byte[32]);
        Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sealed, 16)));
        byte[] dataKey = jdk.doFinal(sealed, 16, 32);
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new IvParameterSpec(new byte[16]));
        assertArrayEquals(new byte[32], jdk.doFinal(sealed, 48, 32));
    }

    @Test
    void envelopeRoundTrip() throws Exception {
        BlockCipherHelper helper = new BlockCipherHelper();
        byte[] key = bytes(32, 6);
        byte[] data = bytes(32, 9);
        byte[] sealed = helper.encrypt(key, data);
        // 16 IV bytes, 32 data-key bytes and 32 data bytes make 80 bytes.
        assertEquals(16 + 32 + 32, sealed.length);
        assertArrayEquals(data, helper.decrypt(key, sealed));
        // A wrong key gives other bytes back rather than an exception.
        assertFalse(Arrays.equals(data, helper.decrypt(bytes(32, 7), sealed)));
        // Zero padding: 20 bytes come back as 32, zero-filled; no data gives 48 bytes and back none.
        assertArrayEquals(Arrays.copyOf(bytes(20, 9), 32), helper.decrypt(key, helper.encrypt(key, bytes(20, 9))));
        assertEquals(0, helper.decrypt(key, helper.encrypt(key, new byte[0])).length);
    }

    @Test
    void paddingAndBlockErrors() {
        // 32 bytes that were never encrypted are refused when padding 2 is checked on decrypt.
        CipherEngine aes = new BlockDecryptor(bytes(16, 1), bytes(16, 2), 1, 2, 128);
        assertThrows(CryptoException.class, () -> run(aes, bytes(32, 3), false));
        CipherEngine unaligned = new BlockEncryptor(bytes(16, 1), bytes(16, 2), 1, 1, 128);
        // With padding 1 the 20 bytes are not a multiple of the 16-byte block, so encryption is
        // refused.
        assertThrows(CryptoException.class, () -> run(unaligned, bytes(20, 3), true));
        // With the fifth argument 1, 12 bytes are not a multiple of the 8-byte block and are
        // refused. At 183 the value 9 is refused as well.
        assertThrows(CryptoException.class, () -> run(new TeaEncryptor(bytes(16, 1), null, 1, 1, 32, 0, 64), bytes(12, 3), true));
        assertThrows(CryptoException.class, () -> run(new TeaEncryptor(bytes(16, 1), null, 1, 9, 32, 0, 64), bytes(12, 3), true));
    }

    /**
     * Lowercase hex with two digits per byte. %02x treats a negative byte as unsigned, so (byte)
     * -1 prints as ff.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
