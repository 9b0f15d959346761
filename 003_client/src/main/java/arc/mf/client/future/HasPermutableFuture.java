package arc.mf.client.future;

/**
 * Same as HasFuture but a future from which various properties can be tweaked before it is being serviced.
 *
 */
public interface HasPermutableFuture<T> {

	/**
	 * Create a future that can be permuted before being serviced.
	 * 
	 * @return The future.
	 */
	public Future<T> permutableFuture();
}
