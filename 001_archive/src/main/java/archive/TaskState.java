package archive;

/**
 * Task lifecycle states, whose toString gives the lowercase hyphenated names that TaskInfo parses.
 */
public enum TaskState {
	PENDING, EXECUTING, COMPLETE, ABORT_PENDING, ABORTED, FAILED, SUSPENDED;

	public static TaskState[] copyValues() {
		// values() already returns a new array, and the clone copies it again, so callers may
		// change the result freely.
		return values().clone();
	}

	@Override
	public String toString() {
		switch (this) {
		case PENDING:
			return "pending";
		case EXECUTING:
			return "executing";
		case COMPLETE:
			return "complete";
		case ABORT_PENDING:
			return "abort-pending";
		case ABORTED:
			return "aborted";
		case FAILED:
			return "failed";
		case SUSPENDED:
			return "suspended";
		default:
			return "unknown";
		}
	}

}
