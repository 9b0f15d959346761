/*
 * Discards every written byte but counts them: an array write adds its length and a single-byte
 * write adds one.
 */
package archive;

import java.io.OutputStream;

public class CountingNullOutputStream extends OutputStream {
	public static final CountingNullOutputStream NULL_STREAM = new CountingNullOutputStream();
	private long bytesWritten;

	public CountingNullOutputStream() {
		bytesWritten = 0;
	}

	public void write(byte[] buffer, int offset, int length) {
		bytesWritten += length;
	}

	public void write(int value) {
		++bytesWritten;
	}

}
