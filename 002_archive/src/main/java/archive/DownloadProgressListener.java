package archive;

class DownloadProgressListener implements ProgressListener {
	
	final ArchiveDownloader owner;
	
	DownloadProgressListener(ArchiveDownloader owner) {
		this.owner = owner;
	}
	
	@Override
	public void advance(long byCount) {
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
