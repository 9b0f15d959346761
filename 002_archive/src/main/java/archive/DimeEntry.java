package archive;

import arc.message.DimeRecord;
import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;

/**
 * One DIME record: its id, type, end-of-message flag and a payload stream of the given length.
 */
class DimeEntry implements ChunkEntry {

	public DimeEntry(final String recordId, final String type, boolean messageEnd,
			final DescribedInputStream ps, final long length) {
		this.recordId = recordId;
		this.type = type;
		this.messageEnd = messageEnd;
		this.payload = ps;
		this.length = length;
	}

	/**
	 * The ChunkEntry flag; for a DIME record it is the end-of-message flag.
	 */
	public boolean isDirectory() {
		return messageEnd;
	}

	/**
	 * The ChunkEntry name; for a DIME record it is the record id.
	 */
	public String getName() {
		return recordId;
	}

	public DescribedInputStream getStream() {
		return payload;
	}

	/**
	 * Drains the rest of the payload rather than closing the stream.
	 */
	public void closePayload() throws DimeRecord.ExInvalidDIMEFormat,
			IOException {
		payload.drain();
	}

	private String recordId;
	private String type;
	private boolean messageEnd;
	private long length;
	private DescribedInputStream payload;

}
