package DravoDor;

/**
 * A symmetric algorithm's description: its legal key and block sizes, its default IV, block and
 * key sizes, mode and padding (the numbers of CipherEngine), its key and IV, and the engines it
 * makes for a key and IV.
 */
public abstract class CipherBase {
    protected SizeRange[] keySizes;
    protected SizeRange[] blockSizes;
    protected int ivBits;
    protected int blockBits;
    protected int keyBits;
    protected int mode;
    protected int padding;
    protected byte[] key;
    protected byte[] iv;

    /** Sets the key; its size must be one of keySizes, and becomes keyBits. */
    public void setKey(byte[] key) throws CryptoException {
        if (!SizeRange.allows(this.keySizes, key.length * 8)) {
            throw new CryptoException("Invalid key size: " + key.length * 8 + " bits.");
        }
        this.key = key.clone();
        this.keyBits = key.length * 8;
    }

    public void setIv(byte[] iv) {
        this.iv = iv.clone();
    }

    /** A random key of keyBits. */
    public abstract void generateKey() throws CryptoException;

    /** A random IV of ivBits. */
    public abstract void generateIv() throws CryptoException;

    public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException;

    public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
