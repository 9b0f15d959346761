package arc.mf.client.future;

/**
 * To listen for results and errors from a future
 *
 */
public interface FutureResult<T> {

	/**
	 * Future has delivered its result.
	 *
	 * @param r - The result.
	 */
	public void result(T r) throws Throwable;
}
