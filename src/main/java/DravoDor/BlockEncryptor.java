package DravoDor;

/**
 * An AES engine made for encryption with a key, IV, mode and padding (AES has one block size, 128
 * bits).
 */
public class BlockEncryptor extends CipherEngine {
    public BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        setKey(key);
        setIv(iv);
        setMode(mode);
        setPadding(padding);
    }
}
