/*
 * Routes byte counts either to an ArchiveDownloader or, when built for an AssetDownloadJob, to
 * that job; it never reports cancellation and ignores the other callbacks.
 */
package archive;

class DownloadProgressListener implements ProgressListener {
	
	final ArchiveDownloader owner;
	
	AssetDownloadJob jobOwner;
	
	DownloadProgressListener(ArchiveDownloader owner) {
		this.owner = owner;
	}
	
	DownloadProgressListener(AssetDownloadJob owner) {
		this.owner = null;
		this.jobOwner = owner;
	}
	
	@Override
	public void advance(long byCount) {
		// A null owner means the job constructor was used.
		if (this.owner == null) {
			this.jobOwner.addDownloadedSize(byCount);
			return;
		}
		this.owner.addDownloaded(byCount);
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
