package DravoDor;

import java.util.Arrays;

/**
 * Base of the engines that run their own block function: the data is cut into blocks of
 * buffer.length bytes, and process() transforms buffer in place. With chained set, the blocks are
 * chained by the mode in chainMode (CipherEngine's numbers: 1 ECB, 2 CBC, 3 OFB, 4 CFB); OFB and CFB
 * run the block function forward over the feedback register in both directions, feedbackBits at a
 * step. With padded set, the last block is padded and unpadded by the padding mode. With neither,
 * each piece goes to process() as it is, the last one possibly short (engines that count their
 * own blocks). encrypting tells process() the direction of the current run.
 */
abstract class BlockCipherBase extends CipherEngine {
    protected byte[] buffer;
    protected int chainMode;
    protected boolean chained;
    protected boolean padded;
    protected boolean encrypting;
    private final byte[] register;
    private final int feedback;

    BlockCipherBase(byte[] iv, int blockSize, int ivSize, int chainMode, int padding, int feedbackBits) {
        this.buffer = new byte[blockSize];
        // The IV is ivSize bytes, zero-extended to the block.
        this.register = Arrays.copyOf(iv == null ? new byte[0] : Arrays.copyOf(iv, ivSize), blockSize);
        this.chainMode = chainMode;
        this.padding = padding;
        this.feedback = feedbackBits <= 0 || feedbackBits / 8 > blockSize ? blockSize : Math.max(1, feedbackBits / 8);
    }

    /** Transforms buffer in place. */
    protected abstract void process() throws Exception;

    @Override
    protected int blockSize() {
        return this.buffer.length;
    }

    @Override
    protected byte[] pad(byte[] data) throws CryptoException {
        return this.padded ? super.pad(data) : data;
    }

    @Override
    protected byte[] unpad(byte[] data) throws CryptoException {
        return this.padded ? super.unpad(data) : data;
    }

    @Override
    protected byte[] transform(boolean encrypt, byte[] data) throws CryptoException {
        int chain = this.chained ? this.chainMode : 1;
        if (chain < 1 || chain > 4) {
            throw new CryptoException("Unsupported cipher mode: " + chain + ".");
        }
        this.encrypting = encrypt;
        int n = this.buffer.length;
        byte[] reg = this.register.clone();
        byte[] out = new byte[data.length];
        try {
            if (chain == 3 || chain == 4) {
                for (int off = 0; off < data.length; off += this.feedback) {
                    int len = Math.min(this.feedback, data.length - off);
                    System.arraycopy(reg, 0, this.buffer, 0, n);
                    process();
                    for (int i = 0; i < len; i++) {
                        out[off + i] = (byte) (data[off + i] ^ this.buffer[i]);
                    }
                    // The register shifts left by one step and takes the new feedback bytes.
                    byte[] fed = chain == 3 ? this.buffer : Arrays.copyOfRange(encrypt ? out : data, off, off + this.feedback);
                    System.arraycopy(reg, this.feedback, reg, 0, n - this.feedback);
                    System.arraycopy(fed, 0, reg, n - this.feedback, this.feedback);
                }
                return out;
            }
            for (int off = 0; off < data.length; off += n) {
                int len = Math.min(n, data.length - off);
                if (len < n && this.chained) {
                    throw new CryptoException("The data is not a whole number of blocks.");
                }
                Arrays.fill(this.buffer, (byte) 0);
                System.arraycopy(data, off, this.buffer, 0, len);
                if (chain == 2 && encrypt) {
                    xor(this.buffer, reg);
                }
                process();
                if (chain == 2 && !encrypt) {
                    xor(this.buffer, reg);
                }
                System.arraycopy(this.buffer, 0, out, off, len);
                if (chain == 2) {
                    reg = Arrays.copyOfRange(encrypt ? out : data, off, off + n);
                }
            }
            return out;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    private static void xor(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] ^= b[i];
        }
    }
}
