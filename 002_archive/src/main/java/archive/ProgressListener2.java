/*
 * Adapts a TaskListener2 to the progress listener interface by passing each byte count to
 * onProgress; it never reports cancellation and ignores level events.
 */
package archive;

class ProgressListener2 implements ProgressListener {

	final TaskListener2 owner;
	
	ProgressListener2(TaskListener2 owner) {
		this.owner = owner;
	}
	
	@Override
	public void advance(long byCount) {
    	this.owner.onProgress(byCount);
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
