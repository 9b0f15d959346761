/*
 * Forwards reads and available to a wrapped input stream. Position, seek, length and random-access
 * queries are forwarded only when the wrapped stream is itself a DescribedInputStream; otherwise
 * they report false or -1, or throw IOException. The name is copied from the wrapped stream at
 * construction.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends DescribedInputStream {
	private InputStream wrapped;
	private String wrappedName;
	private boolean closeLocked;

	public DelegatingInputStream(InputStream wrapped) {
		this.wrapped = wrapped;
		wrappedName = null;
		closeLocked = false;
	}

	/**
	 * Chosen only when the argument's static type is DescribedInputStream; the InputStream
	 * constructor leaves the name null even when given a described stream.
	 */
	public DelegatingInputStream(DescribedInputStream wrapped) {
		this.wrapped = wrapped;
		wrappedName = wrapped.getName3();
		closeLocked = false;
	}

	public boolean isRandomAccess() {
		if (wrapped instanceof DescribedInputStream) {
			return ((DescribedInputStream) wrapped).isRandomAccess();
		}

		return false;
	}

	public long remaining() {
		if (wrapped instanceof DescribedInputStream) {
			return ((DescribedInputStream) wrapped).remaining();
		}

		return -1;
	}

	public long totalLength() {
		if (wrapped instanceof DescribedInputStream) {
			return ((DescribedInputStream) wrapped).totalLength();
		}

		return -1;
	}

	public long position2() throws IOException {
		if (wrapped instanceof DescribedInputStream) {
			return ((DescribedInputStream) wrapped).position2();
		} else {
			throw new IOException("Cannot get position with class: " +
							wrapped.getClass().getName());
		}
	}

	public long seek(long position) throws IOException {
		if (wrapped instanceof DescribedInputStream) {
			return ((DescribedInputStream) wrapped).seek(position);
		} else {
			throw new IOException("Cannot seek with class: " + wrapped.getClass().getName());
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return wrapped.read(buffer, offset, length);
	}

	public int read() throws IOException {
		return wrapped.read();
	}

	public int available() throws IOException {
		return wrapped.available();
	}

	/**
	 * closeLocked is set false in both constructors, so this returns without effect; it does not
	 * call close on the wrapped stream.
	 */
	public void close() throws IOException {
		if (closeLocked) {
			throw new IOException("Cannot close this stream!");
		}
	}

	public String getName3() {
		return wrappedName;
	}

}
