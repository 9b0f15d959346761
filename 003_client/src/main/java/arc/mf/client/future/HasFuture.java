package arc.mf.client.future;

/**
 * Idiom for creating a future by implementing this interface and return a future
 * from future() when this is called.
 *
 */
public interface HasFuture<T> {

	/**
	 * Create a future.
	 * 
	 * @return The future.
	 */
	public Future<? extends T> future();
}
