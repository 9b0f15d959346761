/*
 * Serves bytes from the slice data[start..end) of a byte array as a seekable described input
 * stream; reads advance pos, and positions given to seek are relative to start.
 */
package archive;

import java.io.IOException;

public class ByteArrayStream extends DescribedInputStream {
	private int start;
	private int pos;
	private byte[] data;
	private int end;

	public ByteArrayStream(byte[] data) {
		this.data = data;
		pos = 0;
		start = 0;
		end = data.length;
	}

	public ByteArrayStream(byte[] data, int pos, int end) {
		this.data = data;
		this.pos = pos;
		start = pos;
		this.end = end;
	}

	public boolean isRandomAccess() {
		return true;
	}

	/**
	 * Positions are relative to start: with start 10 and end 20, seek(3) moves pos to 13 and
	 * returns 13, while seek(10) throws.
	 */
	public long seek(long pos) throws IOException {
		if (pos < 0 || pos >= end - start) {
			throw new IOException(
					"Attempt to seek past end of binary stream: " + "seeking to pos " +
							pos + ", when maxmimum position is: " + (end - start - 1));
		}

		this.pos = start + (int) pos;
		return this.pos;
	}

	public int available() {
		return end - pos;
	}

	public int read() {
		if (this.pos == end) {
			return -1;
		}

		byte b = data[this.pos++];

		// Converts the signed byte to an unsigned value so only end of stream yields -1; a stored
		// byte of -1 is returned as 255.
		if (b < 0) {
			return 256 + b;
		}

		return b;
	}

	public int read(byte[] b, int off, int len) {
		if (pos == end) {
			return -1;
		}

		int avail = available();
		int copyLen;

		// Copies at most what is left, so a read near the end of the slice is short rather than
		// failing.
		if (len > avail) {
			copyLen = avail;
		} else {
			copyLen = len;
		}

		System.arraycopy(data, pos, b, off, copyLen);
		pos += copyLen;
		return copyLen;
	}

	public long skip(long n) {
		long remaining = remaining();
		long skipped;

		if (n > remaining) {
			skipped = remaining;
		} else {
			skipped = n;
		}

		pos += skipped;
		return skipped;
	}

	public long remaining() {
		return available();
	}

	public long totalLength() {
		return end;
	}

}
