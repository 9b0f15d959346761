/*
 * Forwards each increment passed through seek to the upload job's consumed size while a single
 * file is written out; the other ByteSink calls are ignored.
 */
package archive;

class OutputProgressListener implements ByteSink {

	final AssetUploadJob owner;

	OutputProgressListener(AssetUploadJob owner) {

		this.owner = owner;
	}

	/*
	 * ByteSink implementation
	 */
	@Override
	public boolean isClosed() {

		return false;
	}

	@Override
	public void writeLongTo(int seq, long v) {

		/* Ignore */
	}

	@Override
	public void writeLongAt(int seq, long v) {

		/* Ignore */
	}

	@Override
	public void writeIndex(int seq) {

		/* Ignore */
	}

	@Override
	public void clearIndex(int seq) {

		/* Ignore */
	}

	@Override
	public void seek(long seq) {

		this.owner.addConsumedSize(seq);
	}
}
