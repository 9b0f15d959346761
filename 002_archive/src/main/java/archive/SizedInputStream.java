package archive;

/**
 * Stream of a given length that yields no data, only advancing its position.
 */
public class SizedInputStream extends DescribedInputStream {
	private long position;
	private long length;

	public SizedInputStream(long length) {
		position = 0;
		this.length = length;
	}

	/**
	 * The buffer is left untouched; only the count is returned.
	 */
	public int read(byte[] buffer, int offset, int length) {
		// Check end of stream...
		if (position == this.length) {
			return -1;
		}

		// See how many bytes we can give them...
		int payload;

		if (position + length > this.length) {
			payload = (int) (this.length - position);
		} else {
			payload = length;
		}

		// Update position and return...
		position += payload;
		return payload;
	}

	public int read() {
		if (position == length) {
			return -1;
		}

		++position;
		// Returns 1 for every byte rather than real data.
		return 1;
	}

	public long totalLength() {
		return length;
	}

	public long remaining() {
		return length - position;
	}

}
