package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data framed as 4-byte length headers followed by that many bytes; a header of -1 marks the
 * end.
 */
public class ChunkedInputStream2 extends InputStream {
	private byte[] header;
	private InputStream source;
	private int remaining;

	public ChunkedInputStream2(InputStream source) {
		header = new byte[4];
		this.source = source;
		remaining = 0;
	}

	public int available() throws IOException {
		// remaining is -1 after the end header and 0 between chunks.
		if (remaining == -1) {
			return 0;
		} else if (remaining == 0) {
			remaining = readHeader();
		}

		return remaining;
	}

	public int read() throws IOException {
		// See if we're at the end of stream...
		if (remaining == -1) {
			return -1;
		} else if (remaining == 0) {
			remaining = readHeader();

			if (remaining == -1) {
				return -1;
			}

		}

		int value = source.read();

		if (value != -1) {
			--remaining;
		}

		return value;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		// See if we're at the end of stream...
		if (remaining == -1) {
			// At end of stream this returns -1 as InputStream callers expect.
			return -1;
		}

		// See if we're outside the current chunk...
		if (remaining == 0) {
			// Read in new chunk
			remaining = readHeader();

			// See if we're now at the end of the stream...
			if (remaining == -1) {
				// We're at the end of stream.
				// Return end of stream...
				return -1;
			}

		}

		// Get maximum bytes...
		int maxlen = length;

		if (maxlen > remaining) {
			maxlen = remaining;
		}

		// Read in what we can...
		int read = source.read(buffer, offset, maxlen);

		// See how much we have left...
		remaining -= read;

		return read;
	}

	/**
	 * Reads until all 4 header bytes are filled; the end of the source ends the stream.
	 */
	private int readHeader() throws IOException {
		// Read in 4 bytes...
		int got = 0;
		while (got < header.length) {
			int n = source.read(header, got, header.length - got);
			if (n == -1) {
				return -1;
			}
			got += n;
		}

		// See what we got...
		int length = ByteCodec.decodeInt(header, 0);
		return length;
	}

}
