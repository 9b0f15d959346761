/*
 * Keeps a password only in the form PasswordMasker.mask returns, and unmasks it on each
 * getPassword call.
 */
package archive;

public class CharArrayPassword implements PasswordProvider {

    private final char[] password;

    public CharArrayPassword(char[] password) {
        this.password = PasswordMasker.mask(password);
    }

    @Override
    public char[] getPassword() {
        return PasswordMasker.unmask(this.password);
    }
}
