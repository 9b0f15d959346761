package arc.mf.client.util;

public interface ActionListener {

	/**
	 * Process the callback of an asynchronous action.
	 * 
	 * @param success
	 *            - false if action failed, may have been cancelled or aborted.
	 */
	public void executed(boolean success);
}
