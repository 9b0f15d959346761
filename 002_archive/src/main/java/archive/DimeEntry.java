package archive;

import arc.message.DimeRecord;
import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;

/**
 * One DIME record: its id, type, end-of-message flag and a payload stream of the given length.
 */
class DimeEntry implements ChunkEntry {

	public DimeEntry(final String recordId, final String type, boolean messageEnd,
			final SeekableInputStream ps, final long length) {
		this.recordId = recordId;
		this.type = type;
		this.messageEnd = messageEnd;
		this.payload = ps;
		this.length = length;
	}

	public boolean isMessageEnd() {
		return messageEnd;
	}

	public String getRecordId() {
		return recordId;
	}

	public SeekableInputStream getPayload() {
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
	private SeekableInputStream payload;

}
