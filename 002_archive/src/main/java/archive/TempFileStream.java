package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gives random access over a forward-only source by copying it into a temporary file as far as
 * reads need.
 */
public class TempFileStream extends RandomAccessInputStream {
	private DescribedInputStream source;
	private File tempFile;
	private long flushed;
	private long length;
	private long position;
	private FileInputStream tempIn;
	private FileOutputStream tempOut;
	private boolean deleteOnClose;

	public TempFileStream(File baseDir, DescribedInputStream source)
			throws IOException {
		tempFile = File.createTempFile("afc", ".tmp", baseDir);
		flushed = 0;
		// Length is fixed from the source's remaining count when built.
		length = source.remaining();
		position = 0;
		this.source = source;
		tempIn = new FileInputStream(tempFile);
		tempOut = new FileOutputStream(tempFile);
		deleteOnClose = true;
		// Registered twice because close unregisters once for each of the two file handles.
		ResourceTracker.register(this, tempFile);
		ResourceTracker.register(this, tempFile);
	}

	public long remaining() {
		return length - position;
	}

	public long totalLength() {
		return length;
	}

	/**
	 * Seeking forward past data already copied is allowed; the next read copies up to it.
	 */
	public long seek(long position) throws IOException {
		if (position < 0) {
			throw new IOException();
		}

		this.position = position;
		return this.position;
	}

	public int read() throws IOException {
		if (tempIn == null) {
			throw new IOException("Attempt to read from stream that has been closed.");
		}

		if (position == length) {
			return -1;
		}

		// Make sure what we want to read is flushed out to the temp files...
		ensureFlushed(position + 1);

		// Move to our position within the flushed data...
		tempIn.getChannel().position(position);

		// Read in a single-byte...
		int result = tempIn.read();

		if (result != -1) {
			++position;
		}

		return result;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (tempIn == null) {
			throw new IOException("Attempt to read from stream that has been closed.");
		}

		// See if the caller wants more bytes than we have...
		if (position + length > this.length) {
			length = (int) (this.length - position);
		}

		// See if they want what we have...
		if (length == 0) {
			// We're at the end of the stream...
			return -1;
		}

		// Make sure what we want to read is flushed out to the temp files...
		ensureFlushed(position + length);

		// Move to our position within the flushed data...
		tempIn.getChannel().position(position);

		// Return whatever we can...
		int result = tempIn.read(buffer, offset, length);
		position += result;
		return result;
	}

	/**
	 * Closes the source as well and deletes the temp file; repeat calls do nothing.
	 */
	public void close() throws IOException {
		if (source != null) {
			source.close();
			source = null;
		}

		if (tempIn != null) {
			tempIn.close();
			tempIn = null;
			ResourceTracker.unregister(this, tempFile);
		}

		if (tempOut != null) {
			tempOut.close();
			tempOut = null;
			ResourceTracker.unregister(this, tempFile);
		}

		if (deleteOnClose && tempFile != null) {
			FileDeleter.deleteFile(tempFile);
			tempFile = null;
		}
	}

	/**
	 * Copying always appends from flushed onward, so the source is read strictly in order.
	 */
	private void ensureFlushed(long requested) throws IOException {
		try {
			// See if we need to copy more bytes from the source stream to our temp
			// file...
			if (flushed < requested) {
				// How many additional bytes do we need?
				long additional = requested - flushed;

				// Now copy the bytes...
				StreamUtils.copy(source, tempOut, additional);
				tempOut.flush();
				// Takes the copy as complete once the call returns, counting the full requested
				// amount.
				flushed = requested;
			}

		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException();
		}
	}

}
