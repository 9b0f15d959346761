/*
 * Upload progress listener for the task's session: progress and skip reports set the phase to
 * SENDING, start and end set it to EXECUTING, and each advance adds its delta to uploadedSize.
 */
package archive;

class TransferProgressListener implements ProgressListener {

	final ServiceExecuteTask task;

	TransferProgressListener(ServiceExecuteTask task) {
		this.task = task;
	}

	@Override
	public void reportSkipped(int total, long totalSkipped) {
		task.setPhase(TaskPhase.SENDING);
	}

	@Override
	public void reportProgress(int total, long totalSize) {
		task.setPhase(TaskPhase.SENDING);
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void advance(long delta) {
		task.uploadedSize += delta;
	}

	@Override
	public void onStart(int total) {
		task.setPhase(TaskPhase.EXECUTING);
	}

	@Override
	public void onEnd(int total) {
		task.setPhase(TaskPhase.EXECUTING);
	}
}
