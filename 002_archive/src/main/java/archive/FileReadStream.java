/*
 * Reads a file through a read-only RandomAccessFile, with the length captured when the file is
 * opened. The stream is registered with ResourceTracker on construction and unregistered on close,
 * and close also deletes the file when deleteOnClose is set. The position comes from the file
 * channel, and remaining and skip build on it.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileReadStream extends RandomAccessInputStream {
	private File file;
	private RandomAccessFile raf;
	private long fileLength;
	private boolean deleteOnClose;

	public FileReadStream(File file) throws FileNotFoundException {
		this(file, false);
	}

	public FileReadStream(File file, boolean deleteOnClose)
			throws FileNotFoundException {
		this.file = file;
		raf = new RandomAccessFile(this.file, "r");
		fileLength = file.length();
		this.deleteOnClose = deleteOnClose;
		ResourceTracker.register(this, this.file);
	}

	public void setDeleteOnClose(boolean deleteOnClose) {
		this.deleteOnClose = deleteOnClose;
	}

	public long seek(long position) throws IOException {
		if (raf == null) {
			throw new IOException("Cannot seek - stream has been closed.");
		}

		raf.seek(position);
		return position;
	}

	/**
	 * @return the current file position, or -1 if closed or unknown.
	 */
	public long position2() {
		// Any failure reading the channel position is reported as -1 rather than thrown.
		try {
			if (raf == null) {
				return -1;
			}

			return raf.getChannel().position();
		}

		catch (Throwable t) {
			return -1;
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (raf == null) {
			throw new IOException("Attempt to read from closed stream.");
		}

		long posBefore = raf.getFilePointer();
		boolean retry = true;

		while (retry) {
			try {
				int bytesRead = raf.read(buffer, offset, length);
				return bytesRead;
			}

			catch (IOException ex) {
				// Only an exception whose message is "interrupted system call" is retried, after
				// rewinding to the pointer saved before the read; any other IOException
				// propagates.
				if (ex.getMessage().toLowerCase().equals("interrupted system call")) {
					// interrupted: rewind and try again
					raf.seek(posBefore);
				} else {
					throw ex;
				}
			}

		}

		return 0;
	}

	public int read() throws IOException {
		return raf.read();
	}

	public long remaining() {
		return fileLength - position2();
	}

	public long totalLength() {
		return fileLength;
	}

	public long skip(long n) throws IOException {
		if (raf == null) {
			return 0;
		}

		// Get how many bytes actually left to skip...
		long position = position2();
		// Clamps against the file's current length: with length 100 and position 90, skip(20)
		// seeks to 100 and returns 10.
		long length = raf.length();

		if (position + n > length) {
			n = length - position;
		}

		// Now seek to new position...
		raf.seek(position + n);
		return n;
	}

	public void close() throws IOException {
		// Setting raf to null makes a second close a no-op, and later reads and seeks see the
		// stream as closed.
		if (raf != null) {
			raf.close();
			raf = null;
			ResourceTracker.unregister(this, file);

			if (deleteOnClose) {
				FileUtils.deleteFile(file);
			}
		}
	}

}
