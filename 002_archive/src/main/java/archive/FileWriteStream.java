/*
 * Writes to a file through a FileOutputStream, either truncating it or appending to it according
 * to the constructor flag. Writes and flush are forwarded, and the stream is registered with
 * ResourceTracker when opened and unregistered in close.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Output stream to a file, registered with ResourceTracker while open.
 */
public class FileWriteStream extends BaseOutputStream {
	private File file;
	private FileOutputStream out;

	public FileWriteStream(File file) throws FileNotFoundException {
		this(file, false);
	}

	public FileWriteStream(File file, boolean append) throws FileNotFoundException {
		this.file = file;
		// With append false, existing content is replaced; with true, writes go to the end.
		out = new FileOutputStream(this.file, append);
		ResourceTracker.register(this, this.file);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}

	public void write(int value) throws IOException {
		out.write(value);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
			ResourceTracker.unregister(this, file);
		}
	}

}
