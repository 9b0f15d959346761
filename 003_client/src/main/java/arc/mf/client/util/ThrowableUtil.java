package arc.mf.client.util;

/**
 * Lets methods that declare no exceptions pass on any Throwable.
 */
public class ThrowableUtil {

	/**
	 * An unchecked exception is returned as it is, so callers can write 'throw
	 * rethrowAsUnchecked(t)'; an Error is thrown from here, and any other Throwable is returned
	 * wrapped in a RuntimeException.
	 */
	public static RuntimeException rethrowAsUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			// An Error is not wrapped, so callers still see the same Error type.
			throw (Error) t;
		}
		// A checked exception becomes the cause of the new RuntimeException.
		return new RuntimeException(t);
	}

}
