package archive;

public enum TaskPhase {
	PREPARING, // Initial phase, before upload or execution
	SENDING, // Upload to server
	EXECUTING, // Server service executing
	RECEIVING, // Download from server
	COMPLETE, // Processing complete
	ABORTED, // Task was aborted
	FAILED; // Task failed

	public static TaskPhase[] values2() {
		return (TaskPhase[]) values().clone();
	}

	/**
	 * COMPLETE, ABORTED and FAILED are final; abortRemote stops retrying once one is reached.
	 */
	public boolean isTerminal() {
		switch (this) {
		case COMPLETE:
		case ABORTED:
		case FAILED:
			return true;
		default:
			return false;
		}
	}
}
