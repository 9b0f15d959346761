package arc.mf.client.future;

/**
 * Handy when needing to do nothing asynchronously but yet having to return a future.
 *
 */
public class NullFuture<T> extends CompletedFuture<T> {
	
}
