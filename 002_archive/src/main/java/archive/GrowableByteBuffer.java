/*
 * OutputStream that collects written bytes in an array, replacing it with a larger copy when full;
 * toByteArray copies out only the written part.
 */
package archive;

import java.io.OutputStream;

public class GrowableByteBuffer extends OutputStream {
	private byte[] buffer;
	private int count;

	public GrowableByteBuffer(int size) {
		// A size of -1 selects a 32-byte start.
		buffer = (size == -1) ? new byte[32] : new byte[size];
		count = 0;
	}

	public void reset(int size) {
		count = 0;

		if (buffer.length < size) {
			buffer = new byte[size];
		}
	}

	public byte[] toByteArray() {
		byte[] buf = new byte[size()];
		System.arraycopy(buffer, 0, buf, 0, size());
		return buf;
	}

	public int size() {
		return count;
	}

	public void write(int b) {
		if (count == buffer.length) {
			grow(32);
		}

		buffer[count++] = (byte) b;
	}

	public void write(byte[] bytes, int offset, int length) {
		// Growth covers the shortfall but is at least 32 bytes; e.g. capacity 32, count 30,
		// writing 10 needs 8 more, so the array becomes 64.
		if (count + length >= buffer.length) {
			int growthAmount = (count + length) - buffer.length;
			if (growthAmount < 32)
				growthAmount = 32;
			grow(growthAmount);
		}

		System.arraycopy(bytes, offset, buffer, count, length);
		count += length;
	}
	
	private void grow(int growthAmount) {
		byte[] savedBuffer = buffer;
		buffer = new byte[savedBuffer.length + growthAmount];

		System.arraycopy(savedBuffer, 0, buffer, 0, savedBuffer.length);
	}
}
