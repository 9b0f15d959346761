package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each write call as its own chunk: a 4-byte length header then the data.
 */
public class ChunkedOutputStream2 extends OutputStream {
	private byte[] header;
	private OutputStream target;

	public ChunkedOutputStream2(OutputStream target) {
		header = new byte[4];
		this.target = target;
	}

	/**
	 * Each single byte costs a 4-byte header.
	 */
	public void write(int value) throws IOException {
		// Write out a chunk header...
		writeHeader(1);

		// Now write out a single-byte...
		target.write(value);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		// Write out a chunk header...
		writeHeader(length);

		// Now write out the full data chunk...
		target.write(buffer, offset, length);
	}

	private void writeHeader(int length) throws IOException {
		// Encode the header...
		ByteCodec.writeInt(header, 0, length);

		// Write out the header...
		target.write(header);
	}

	/**
	 * Writes the end-of-stream header.
	 */
	public void finish() throws IOException {
		// Write out final header...
		writeHeader(-1);
	}

}
