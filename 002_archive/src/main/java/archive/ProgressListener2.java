package archive;

class ProgressListener2 implements ProgressListener {

	final AssetDownloadTask owner;
	
	ProgressListener2(AssetDownloadTask owner) {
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
