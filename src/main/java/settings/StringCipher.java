/*
 * Contract for two-way string encryption, where decrypt can fail with padding or block-size
 * exceptions.
 */
package settings;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface StringCipher {
    String encrypt(String plainString);

    String decrypt(String encryptedString) throws BadPaddingException, IllegalBlockSizeException;
}
