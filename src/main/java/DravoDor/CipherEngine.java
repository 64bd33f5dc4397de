/*
 * Encrypts or decrypts a whole buffer at once. encrypt pads the input and then runs the block
 * function; decrypt runs the block function and then strips PKCS #7 padding. Either way the result
 * is stored in output for getOutput to return. Set the mode, padding, key and IV before calling
 * either one. Subclasses change the block function or the unit of padding by overriding transform,
 * pad, unpad and blockSize.
 */
package DravoDor;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher run over one input: set the mode, padding, key and IV, give the input, then
 * encrypt or decrypt and read the output. This class runs AES through javax.crypto; subclasses run
 * other block functions in the same frame.
 * Modes: 1 ECB, 2 CBC, 3 OFB, 4 CFB. Paddings: 1 none, 2 PKCS #7, 3 zeros (not removed on
 * decryption).
 */
public class CipherEngine {
    /**
     * Unless the setters change them, the mode is ECB and there is no padding.
     */
    protected int mode = 1;
    protected int padding = 1;
    protected byte[] key;
    protected byte[] iv;
    protected byte[] input = new byte[0];
    protected byte[] output = new byte[0];

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void setInput(byte[] input) {
        // A null input is stored as empty, so encrypting it with PKCS #7 gives one full block of
        // padding.
        this.input = input == null ? new byte[0] : input;
    }

    public byte[] getOutput() {
        return this.output;
    }

    public void encrypt() throws CryptoException {
        // Padding is added before the cipher runs, so the block function only ever sees whole
        // blocks.
        this.output = transform(true, pad(this.input));
    }

    public void decrypt() throws CryptoException {
        // Padding can only be checked after decryption, because the padding bytes are part of the
        // plaintext.
        this.output = unpad(transform(false, this.input));
    }

    /** The bytes of one block, the unit of the padding. */
    protected int blockSize() {
        return 16;
    }

    protected byte[] transform(boolean encrypt, byte[] data) throws CryptoException {
        String[] modes = {null, "ECB", "CBC", "OFB", "CFB"};
        // Index 0 holds null so that the numbers 1 to 4 map straight to mode names; 0, 5 or any
        // other value throws.
        if (this.mode < 1 || this.mode >= modes.length) {
            throw new CryptoException("Unsupported cipher mode: " + this.mode + ".");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/" + modes[this.mode] + "/NoPadding");
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec k = new SecretKeySpec(this.key, "AES");
            if (this.mode == 1) {
                cipher.init(opmode, k);
            } else {
                // When no IV has been set, CBC, OFB and CFB use a 16-byte all-zero IV; ECB takes
                // no IV.
                cipher.init(opmode, k, new IvParameterSpec(this.iv == null ? new byte[16] : this.iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Errors from javax.crypto, such as a key of the wrong length, come back as
            // CryptoException.
            throw new CryptoException(e);
        }
    }

    protected byte[] pad(byte[] data) throws CryptoException {
        int n = blockSize();
        switch (this.padding) {
            case 1:
                return data;
            case 2:
                // This always adds between 1 and n bytes. With n = 16, 20 bytes grow to 32 and the
                // 12 new bytes each hold 12; 16 bytes grow to 32 with 16 bytes of 16.
                byte[] p = Arrays.copyOf(data, data.length + n - data.length % n);
                Arrays.fill(p, data.length, p.length, (byte) (p.length - data.length));
                return p;
            case 3:
                // Rounds up to whole blocks with zero bytes: 20 becomes 32, while 16 stays 16 and
                // 0 stays 0.
                return Arrays.copyOf(data, (data.length + n - 1) / n * n);
            default:
                throw new CryptoException("Unsupported padding: " + this.padding + ".");
        }
    }

    protected byte[] unpad(byte[] data) throws CryptoException {
        if (this.padding != 2) {
            return data;
        }
        // The last byte, read as unsigned, gives the pad count. Empty data gives a count of 0,
        // which fails the range check below.
        int count = data.length == 0 ? 0 : data[data.length - 1] & 255;
        if (count < 1 || count > Math.min(blockSize(), data.length)) {
            throw new CryptoException("Invalid padding.");
        }
        // Every pad byte must equal the count; the check stops at the first byte that differs.
        for (int i = data.length - count; i < data.length; i++) {
            if ((data[i] & 255) != count) {
                throw new CryptoException("Invalid padding.");
            }
        }
        return Arrays.copyOf(data, data.length - count);
    }
}
