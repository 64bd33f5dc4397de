/*
 * Keeps AES-GCM state across pieces. init derives the hash key H and the starting counter J0 from
 * the key and IV. Each update encrypts or decrypts the message bytes of its piece and feeds the
 * ciphertext into GHASH. Once messageLen bytes have passed, the tag is computed once and then
 * written into, or checked against, the bytes that follow in that piece and later ones. No
 * additional authenticated data is hashed, so the length block carries zero for it.
 */
package DravoDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM (NIST SP 800-38D) run in place over the pieces of one message as they come: AES from
 * javax.crypto, the counter and GHASH here. The data is the message (messageLen bytes),
 * then tagLen bytes for the tag: on encryption they are overwritten with the tag; on decryption
 * they must hold it, and are cleared.
 */
class GaloisCounterMode {
    private Cipher aes;
    private byte[] counter;
    private final byte[] stream = new byte[16];
    /**
     * A value of 16 means the keystream block is spent, so the very first byte triggers a fresh
     * block.
     */
    private int used = 16;
    private byte[] h;
    private byte[] tagMask;
    private final byte[] hash = new byte[16];
    private final byte[] block = new byte[16];
    private int blockLength;
    private long messageLen;
    private int tagLen;
    private long done;
    private byte[] tag;
    private int tagDone;
    private int mismatch;

    void init(byte[] key, byte[] iv, long messageLen, int tagLen) throws CryptoException {
        try {
            start(new SecretKeySpec(key, "AES"), iv);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
        this.messageLen = messageLen;
        this.tagLen = tagLen;
    }

    private void start(SecretKeySpec k, byte[] iv) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, k);
        this.aes = aes;
        // H is AES of the all-zero block.
        this.h = aes.doFinal(new byte[16]);
        byte[] j0 = new byte[16];
        // A 12-byte IV becomes the IV followed by the 32-bit counter 1; any other length is hashed
        // together with its bit length into J0.
        if (iv.length == 12) {
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
        } else {
            byte[] s = new byte[16];
            ghash(s, iv, iv.length);
            ghash(s, lengths(0, iv.length), 16);
            j0 = s;
        }
        // E(K, J0) is kept to mask the tag. The counter starts at J0 and is incremented before
        // each block, so the first message block uses J0 + 1.
        this.tagMask = aes.doFinal(j0);
        this.counter = j0;
    }

    void update(byte[] piece, boolean encrypt) throws CryptoException {
        // m counts the message bytes in this piece, and the rest are tag bytes. With messageLen 20
        // and pieces of 10 and 26 bytes, m is 10 and then 10, and the second piece's last 16 bytes
        // hold the tag.
        int m = (int) Math.max(0, Math.min(piece.length, this.messageLen - this.done));
        // GHASH always runs over the ciphertext, so decryption absorbs before the XOR and
        // encryption after it.
        if (!encrypt) {
            absorb(piece, m);
        }
        for (int i = 0; i < m; i++) {
            if (this.used == 16) {
                // inc32: the low 32 bits of the counter count the blocks.
                for (int j = 15; j >= 12 && ++this.counter[j] == 0; j--) {
                }
                try {
                    System.arraycopy(this.aes.doFinal(this.counter), 0, this.stream, 0, 16);
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
                this.used = 0;
            }
            piece[i] ^= this.stream[this.used++];
        }
        if (encrypt) {
            absorb(piece, m);
        }
        this.done += m;
        if (this.done < this.messageLen) {
            return;
        }
        // The tag is computed only once, so a tag spread over several pieces stays the same.
        if (this.tag == null) {
            this.tag = finish();
        }
        for (int i = m; i < piece.length && this.tagDone < this.tagLen; i++, this.tagDone++) {
            if (encrypt) {
                piece[i] = this.tag[this.tagDone];
            } else {
                this.mismatch |= piece[i] ^ this.tag[this.tagDone];
                piece[i] = 0;
            }
        }
        // The mismatch bits are gathered over every tag byte and are only checked after all tagLen
        // bytes have been seen.
        if (!encrypt && this.tagDone == this.tagLen && this.mismatch != 0) {
            throw new CryptoException("The authentication tag does not match.");
        }
    }

    private void absorb(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            this.block[this.blockLength++] = data[i];
            // A partial block waits in block until more bytes arrive or finish hashes it
            // zero-filled.
            if (this.blockLength == 16) {
                ghash(this.hash, this.block, 16);
                this.blockLength = 0;
            }
        }
    }

    private byte[] finish() {
        if (this.blockLength > 0) {
            ghash(this.hash, this.block, this.blockLength);
        }
        ghash(this.hash, lengths(0, this.messageLen), 16);
        byte[] t = new byte[this.tagLen];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) (this.hash[i] ^ this.tagMask[i]);
        }
        return t;
    }

    /**
     * Bit counts are written big-endian, with the AAD count in the first 8 bytes and the data
     * count in the last 8: 20 data bytes give 160 bits, so byte 15 is 0xA0.
     */
    private static byte[] lengths(long aadBytes, long dataBytes) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[7 - i] = (byte) (aadBytes * 8 >>> 8 * i);
            b[15 - i] = (byte) (dataBytes * 8 >>> 8 * i);
        }
        return b;
    }

    /** s = (s ^ data) * H for each 16-byte block of data, the last one zero-filled. */
    private void ghash(byte[] s, byte[] data, int length) {
        for (int off = 0; off < length; off += 16) {
            for (int i = 0; i < 16 && off + i < length; i++) {
                s[i] ^= data[off + i];
            }
            byte[] z = new byte[16];
            byte[] v = this.h.clone();
            for (int i = 0; i < 128; i++) {
                // Bits are taken from the most significant bit of byte 0 onward, the order GCM
                // uses for field elements.
                if ((s[i >> 3] >> 7 - (i & 7) & 1) != 0) {
                    for (int j = 0; j < 16; j++) {
                        z[j] ^= v[j];
                    }
                }
                boolean low = (v[15] & 1) != 0;
                for (int j = 15; j > 0; j--) {
                    v[j] = (byte) ((v[j] & 255) >>> 1 | (v[j - 1] & 1) << 7);
                }
                v[0] = (byte) ((v[0] & 255) >>> 1);
                // Shifting V right drops a term; when a bit fell off, 0xE1 in the top byte folds
                // it back in by the field's reduction polynomial.
                if (low) {
                    v[0] ^= (byte) 0xE1;
                }
            }
            System.arraycopy(z, 0, s, 0, 16);
        }
    }
}
