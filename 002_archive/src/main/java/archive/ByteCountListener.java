/*
 * Progress listener that ignores every callback except advance, which adds each delta of bytes
 * read to the owning task's downloaded size; it never reports cancellation.
 */
package archive;

class ByteCountListener implements ProgressListener {

	final ServiceExecuteTask task;

	ByteCountListener(ServiceExecuteTask task) {
		this.task = task;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void reportProgress(int total, long totalSize) {
	}

	@Override
	public void reportSkipped(int total, long totalSkipped) {
	}

	@Override
	public void onStart(int total) {
	}

	@Override
	public void onEnd(int total) {
	}

	@Override
	public void advance(long delta) {
		task.addDownloadedBytes(delta);
	}
}
