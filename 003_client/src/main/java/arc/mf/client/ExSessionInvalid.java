/*
 * Exception for an invalid session; the given service name is discarded.
 */
package arc.mf.client;

public class ExSessionInvalid extends Exception {

    public ExSessionInvalid(String service) {
        super("Session invalid");
    }

}
