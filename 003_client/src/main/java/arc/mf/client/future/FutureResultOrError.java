package arc.mf.client.future;

/**
 * To listen for results and errors from a future
 *
 */
public interface FutureResultOrError<T> extends FutureResult<T>, FutureError {
	// Mix-in
}
