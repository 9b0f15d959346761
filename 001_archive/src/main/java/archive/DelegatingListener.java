package archive;

/**
 * Adapts a ProgressTracker to the ByteSink interface. Every write call is ignored and it never
 * reports itself closed; only seek forwards its offset as progress.
 */
final class DelegatingListener implements ByteSink {
	final ProgressTracker target;

	DelegatingListener(ProgressTracker target) {
		this.target = target;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public void writeLongTo(int rep, long bits) {
		// NOOP
	}

	@Override
	public void writeLongAt(int rep, long bits) {
		// NOOP
	}

	@Override
	public void writeIndex(int rep) {
		// NOOP
	}

	@Override
	public void clearIndex(int rep) {
		// NOOP
	}

	@Override
	public void seek(long offset) {
		target.onProgress(offset);
	}
}
