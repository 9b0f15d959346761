package archive;

/**
 * Runs the archive writer loop on a separate thread
 */
public class WriterThread implements Runnable {
	private ArchiveWriter2 writer;

	public WriterThread(ArchiveWriter2 writer) {
		this.writer = writer;
	}

	/**
	 * Returns when the writer drains after closing or stops on a write error.
	 */
	public void run() {
		writer.runWriter();
	}
}
