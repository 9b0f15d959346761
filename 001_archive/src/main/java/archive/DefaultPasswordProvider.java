/*
 * Supplies a constant password, returning the same shared static char array on every call.
 */
package archive;

public class DefaultPasswordProvider implements PasswordProvider
{
    private final static char[] defaultPassword= {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
    
    @Override
    public char[] getPassword()
    {
        return defaultPassword;
    }
}
