package arc.mf.client.future;

/**
 * To listen for errors from a future
 *
 */
public interface FutureError {

	/**
	 * Future has suffered an error
	 * @param t - Error on the future
	 * @return  Whether the error was handled or handeability checked!
	 */
	public boolean error(Throwable t);
}
