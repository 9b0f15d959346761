/*
 * Checked exception for a failed logon, with a fixed message.
 */
package arc.mf.client;

public class ExAuthenticationFailure extends Exception {
    public ExAuthenticationFailure() {
        super("Authentication failure");
    }
}
