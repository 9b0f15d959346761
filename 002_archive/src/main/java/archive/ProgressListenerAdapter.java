package archive;

/**
 * Reports the bytes a ProgressListener is advanced by to a TaskListener2; the other calls are ignored.
 */
class ProgressListenerAdapter implements ProgressListener {

	final TaskListener2 target;

	ProgressListenerAdapter(TaskListener2 target) {
		this.target = target;
	}

	@Override
	public void advance(long byCount) {
		this.target.onProgress(byCount);
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void onEnd(int level) {
	}

	@Override
	public void onStart(int level) {
	}

	@Override
	public void reportProgress(int level, long absoluteOffset) {
	}

	@Override
	public void reportSkipped(int level, long entrySize) {
	}

}
