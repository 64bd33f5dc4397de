package DravoDor;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mode 7: AES key wrap (RFC 3394) through javax.crypto. It takes no IV (the algorithm's is fixed)
 * and no padding: the input is a key of 16 or more bytes in steps of 8; encrypt() wraps it and
 * decrypt() unwraps it, whichever direction the engine was made for.
 */
public class AesKeyWrapCipher extends CipherEngine {
    public AesKeyWrapCipher(byte[] key, boolean encrypt) {
        setKey(key);
        setMode(7);
    }

    @Override
    protected byte[] transform(boolean encrypt, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
