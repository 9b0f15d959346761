/*
 * Supplies a key store password as a char array for loading file-backed stores.
 */
package archive;

public interface PasswordProvider
{
    char[] getPassword();
}
