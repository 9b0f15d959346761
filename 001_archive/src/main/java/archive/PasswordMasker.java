package archive;

import java.security.SecureRandom;

/**
 * Keeps passwords masked in memory rather than in clear text. mask and unmask combine the
 * characters with a key made once per run, and each returns a new array.
 */
public class PasswordMasker {

    private static final char[] KEY = createKey(64);

    public static char[] mask(char[] password) {
        char[] result = new char[password.length];
        for (int i = 0; i < password.length; i++) {
            result[i] = (char) (password[i] ^ KEY[i % KEY.length]);
        }
        return result;
    }

    /**
     * Masking twice gives back the original characters.
     */
    public static char[] unmask(char[] masked) {
        return mask(masked);
    }

    private static char[] createKey(int length) {
        SecureRandom random = new SecureRandom();
        char[] key = new char[length];
        for (int i = 0; i < length; i++) {
            key[i] = (char) random.nextInt(Character.MAX_VALUE + 1);
        }
        return key;
    }
}
