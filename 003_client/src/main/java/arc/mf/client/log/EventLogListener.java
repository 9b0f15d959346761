package arc.mf.client.log;

/**
 * Notified of every change to the event log, in the order the changes happen.
 */
public interface EventLogListener {

	public void added(EventLog.Event m);

	/**
	 * Called for the oldest event when it is evicted, before the new event's added call.
	 */
	public void removed(EventLog.Event m);

	/**
	 * Called when the log is cleared.
	 */
	public void cleared();

}
