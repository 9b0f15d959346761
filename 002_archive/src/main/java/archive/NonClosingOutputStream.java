package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes and flush to the target but leaves it open on close.
 */
public class NonClosingOutputStream extends OutputStream {
	private OutputStream target;

	public NonClosingOutputStream(OutputStream target) {
		this.target = target;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		target.write(buffer, offset, length);
	}

	public void write(int value) throws IOException {
		target.write(value);
	}

	public void close() {
		// Do nothing (we don't want the wrapped stream to be closed)...
	}

	public void flush() throws IOException {
		target.flush();
	}

}
