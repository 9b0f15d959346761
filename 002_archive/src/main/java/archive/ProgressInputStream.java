package archive;

import arc.exception.AbortedException;

import java.io.IOException;

/**
 * Wraps a stream and reports read progress to a listener, which may cancel the read.
 */
public class ProgressInputStream extends DescribedInputStream {
	private ProgressListener progress;
	private DescribedInputStream source;
	private long bytesRead;
	private long total;
	private int phase;

	public ProgressInputStream(
					ProgressListener progress,
					DescribedInputStream source,
					boolean initialize) {
		this.progress = progress;
		this.source = source;
		bytesRead = 0;
		// Total is fixed when built from the source's remaining count.
		total = source.remaining();

		// With initialize set, the total is reported on the first read, before any bytes move.
		if (initialize) {
			phase = 1;
		} else {
			phase = 0;
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		// If no progress info, then just read bytes...
		if (progress == null) {
			return source.read(buffer, offset, length);
		}

		// See if we need to report total length...
		if (phase == 1) {
			progress.reportProgress(0, total);
			phase = 2;
		}

		// Read and report progress...
		int count = source.read(buffer, offset, length);

		if (count > 0) {
			try {
				progress.advance((long) count);
			}

			catch (AbortedException ex) {
				// abort requested...unwind...
				throw ex;
			}

			catch (Throwable t) {
				// Uh-oh, something went wrong...abort...
				throw new IOException(t.getMessage());
			}

			bytesRead += count;

			// Now time to start?
			if (phase == 2 && (bytesRead == total)) {
				progress.onStart(0);
				phase = 0;
			}

		} else {
			// A read of zero or end of stream still checks the listener for cancel.
			progress.isCancelled();
		}

		return count;
	}

	public int read() throws IOException {
		// If no progress info, then just read byte...
		if (progress == null) {
			return source.read();
		}

		// See if we need to report total length...
		if (phase == 1) {
			progress.reportProgress(0, total);
			phase = 2;
		}

		// Read and report progress...
		int value = source.read();

		// A zero byte counts as progress; only end of stream does not.
		if (value >= 0) {
			try {
				progress.advance(1L);
			} catch (AbortedException ex) {
				// abort requested...unwind...
				throw ex;
			} catch (Throwable t) {
				// Uh-oh, something went wrong...abort...
				throw new IOException(t.getMessage());
			}

			bytesRead++;

			// Now time to start?
			if (phase == 2 && (bytesRead == total)) {
				progress.onStart(0);
				phase = 0;
			}

		} else {
			progress.isCancelled();
		}

		return value;
	}

	public long remaining() {
		return source.remaining();
	}

	public long totalLength() {
		return source.totalLength();
	}

}
