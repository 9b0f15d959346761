package arc.mf.client.util;

/**
 * Unit of work that reports completion through a listener.
 */
public interface AsynchronousAction {

	/**
	 * Execute asynchronous action. Action is responsible for calling back to
	 * listener when complete.
	 * 
	 * @param listener
	 *            - the action listener, to be called back on completion
	 */
	public void execute(ActionListener listener);
}
