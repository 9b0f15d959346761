package archive;

/**
 * Where a job of the applet stands.
 */
public enum JobState {
	WAITING, PREPARING, EXECUTING, COMPLETED, TERMINATING, TERMINATED, ERROR;

	/**
	 * Whether the job has ended, one way or another.
	 */
	public boolean isFinished() {
		return this == COMPLETED || this == TERMINATED || this == ERROR;
	}
}
