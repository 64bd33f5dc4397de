/*
 * Encrypts data under a fresh random 32-byte data key, then encrypts that key with the caller's
 * key, and returns both in one byte array that decrypt splits apart again. The two methods share
 * only the byte layout noted above encrypt. Each cipher step builds a new engine, so no state
 * carries over between calls.
 */
package DravoDor;

public class BlockCipherHelper {
    // output layout: key iv (16 bytes), encrypted data key (32 bytes), encrypted data
    public byte[] encrypt(byte[] key, byte[] data) throws Exception {
        final byte[] iv = new byte[16];
        final byte[] dataKey = this.randomBytes(32);
        final byte[] keyIv = this.randomBytes(16);
        // The data uses the fixed iv array. The data key uses keyIv, which is stored at the front
        // of the output so decrypt can recover it.
        final byte[] encryptedData = this.encryptCbc(dataKey, iv, data);
        return this.concatBytes(keyIv, this.encryptCbc(key, keyIv, dataKey), encryptedData);
    }
    
    public byte[] decrypt(byte[] key, byte[] data) throws Exception {
        final byte[] iv = new byte[16];
        // Offsets are fixed: 16 bytes of key IV, then 32 bytes of encrypted key, then the rest.
        // Exactly 48 bytes gives an empty result, and shorter input fails in the copies.
        final byte[] keyIv = this.copyRange(data, 0, 16);
        final byte[] encryptedKey = this.copyRange(data, 16, 32);
        final byte[] encryptedData = this.copyRange(data, 48, data.length - 16 - 32);
        return this.decryptCbc(this.decryptCbc(key, keyIv, encryptedKey), iv, encryptedData);
    }
    
    private byte[] randomBytes(final int length) {
        final RandomBytes randomBytes = new RandomBytes();
        randomBytes.setLength(length);
        randomBytes.generate();
        return randomBytes.getBytes();
    }
    
    private byte[] concatBytes(final byte[] first, final byte[] second, final byte[] third) {
        final byte[] dest = new byte[first.length + second.length + third.length];
        System.arraycopy(first, 0, dest, 0, first.length);
        System.arraycopy(second, 0, dest, first.length, second.length);
        System.arraycopy(third, 0, dest, first.length + second.length, third.length);
        return dest;
    }
    
    private byte[] copyRange(final byte[] array, final int srcPos, final int length) {
        final byte[] dest = new byte[length];
        System.arraycopy(array, srcPos, dest, 0, length);
        return dest;
    }
    
    private byte[] encryptCbc(final byte[] key, final byte[] iv, final byte[] data) throws Exception {
        // Null or empty input skips the engine and yields an empty array, so empty plaintext gives
        // an empty third part.
        if (null == data || data.length <= 0) {
            return new byte[0];
        }
        final CipherEngine cipherEngine = this.createCipher();
        cipherEngine.setKey(key);
        cipherEngine.setIv(iv);
        cipherEngine.setInput(data);
        cipherEngine.encrypt();
        return cipherEngine.getOutput();
    }
    
    private byte[] decryptCbc(final byte[] key, final byte[] iv, final byte[] data) throws Exception {
        if (null == data || data.length <= 0) {
            return new byte[0];
        }
        final CipherEngine cipherEngine = this.createCipher();
        cipherEngine.setKey(key);
        cipherEngine.setIv(iv);
        cipherEngine.setInput(data);
        cipherEngine.decrypt();
        return cipherEngine.getOutput();
    }
    
    /**
     * Both directions build their engine here, so encrypt and decrypt always use the same mode and
     * padding codes.
     */
    private CipherEngine createCipher() {
        final CipherEngine cipherEngine = new CipherEngine();
        cipherEngine.setMode(2);
        cipherEngine.setPadding(3);
        return cipherEngine;
    }
}
