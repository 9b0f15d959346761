package arc.mf.client.util;

/**
 * The result is reported through the listener, possibly later, rather than returned.
 */
public interface Precondition {

	/**
	 * Perform some checks (maybe asynchronously) against the state of the object and return the result to listener.
	 */
	void check(PreconditionListener listener);
}
