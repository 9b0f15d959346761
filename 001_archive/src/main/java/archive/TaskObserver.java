package archive;

/**
 * Callbacks for watching a task: start, then each status snapshot, then end.
 */
public interface TaskObserver {

	public void onStart();
	public void onTaskInfo(TaskInfo info);
	public void onEnd();
}
