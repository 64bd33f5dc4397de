package DravoDor;

/**
 * An AES engine made for decryption with a key, IV, mode and padding (AES has one block size, 128
 * bits).
 */
public class BlockDecryptor extends CipherEngine {
    public BlockDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        setKey(key);
        setIv(iv);
        setMode(mode);
        setPadding(padding);
    }
}
