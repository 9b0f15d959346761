/*
 * Base for input streams that describe their length: subclasses supply remaining and totalLength,
 * and available, bytesRemaining and drain are built on remaining. Seeking and positions are
 * unsupported unless a subclass overrides them.
 */
package archive;

import arc.message.DimeRecord;
import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;
import java.io.InputStream;

public abstract class DescribedInputStream extends AbstractStream {
	private long knownLength;
	private String name;
	private String label;
	private String comment;
	private Long tag;
	private StreamInfo info;

	public DescribedInputStream() {
		knownLength = -1;
		name = null;
		label = null;
		comment = null;
		tag = null;
		info = null;
	}

	public int available() throws IOException {
		long remaining = remaining();

		// Clamps to the int range: 3,000,000,000 remaining bytes give available() of
		// 2,147,483,647.
		if (remaining > 0x7FFFFFFF) {
			return 0x7FFFFFFF;
		}

		return (int) remaining;
	}

	public abstract long remaining();

	/**
	 * The AbstractStream name of remaining().
	 */
	public long bytesRemaining() {
		return remaining();
	}

	public abstract long totalLength();

	public boolean isRandomAccess() {
		return false;
	}

	public long seek(long position) throws IOException {
		throw new IOException("Seeking not supported");
	}

	public long position2() throws IOException {
		return -1;
	}

	public String getName3() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getTag() throws IOException {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Skips whatever is left of the stream.
	 */
	public void drain() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		// Depends on skip advancing the stream; each pass skips up to what available reports,
		// until that reaches zero.
		while (available() > 0) {
			skip(available());
		}
	}

	/**
	 * Ignored here; file-backed subclasses override it.
	 */
	public void setDeleteOnClose(boolean deleteOnClose) {
	}

}
