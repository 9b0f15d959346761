package archive;

import arc.message.DimeRecord;
import arc.network.Network;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A stream of DIME records. Reads DIME records one at a time from the input
 * stream and represents these as DIME parts. These parts are only streamed
 * objects, no document is ever constructed at this level.
 * 
 */
public class DimeStream implements RecordSource {

	/**
	 * Constructs a DIME stream over the given input.
	 */
	public DimeStream(DataInputStream in_) {
		this.input = in_;
	}

	/**
	 * Before the first record this returns true without reading. After that it is true until the
	 * record flagged as message end has been read.
	 */
	public boolean hasNext() {
		if (input == null) {
			return false;
		} else if (firstRecord) {
			return true;
		} else if (currentRecord == null) {
			/* No current record. */
			return false;
		} else if (currentRecord.isMessageEnd()) {
			return false;
		} else {
			return true;
		}
	}

	public DimePart next() throws DimeRecord.ExInvalidDIMEFormat, IOException 
	{
		// Once the message-end record has been returned, further calls return null.
		if (!hasNext()) {
			return null;
		}

		/* Construct the new record. */
		try {
			/* Throws exception if unable to read or parse. */
			currentRecord = new DimeRecord(input);
		} catch (IOException ioe) {
			// Cleared so that hasNext stops answering true unconditionally after a failed read.
			firstRecord = false;
			throw new Network.ExIO(ioe.getMessage());
		}

		/* Take care of the fact that this might be the beginning of a record. */
		if (firstRecord) {
			/* Check that we are now at the beginning of a record set if
			 * it is the first record. */
			if (!currentRecord.isMessageBegin()) {
				// Only the first record must carry the begin flag. firstRecord stays true on this
				// failure, so the next call reads another record as if it were first.
				DimeRecord.ExInvalidDIMEFormat ex = 
					new DimeRecord.ExInvalidDIMEFormat("Expected beginning of DIME record.");
				throw ex;
			}
			firstRecord = false;
		}

		/* Construct the new DIME part. */
		int type = currentRecord.getTypeT();
		String content_type = currentRecord.getContentType();
		// Types 1 and 2 pass through unchanged. 4 becomes 1 with the content type forced to
		// application/octet-stream. 0 and 3 are rejected, and any other value passes through as
		// read.
		switch (type) {
		case 0:
			throw new DimeRecord.ExInvalidDIMEFormat("The first chunk of a " +
				"record cannot be of type UNCHANGED.");
		case 1:
			type = 1;
			break;
		case 2:
			type = 2;
			break;
		case 3:	// unsupported record type
			throw new DimeRecord.ExInvalidDIMEFormat(
				"Payloads of unknown type not supported.");
		case 4:
			type = 1;
			content_type = "application/octet-stream";
			break;
		default:
			break;
		}
		
		// construct the abstract stream of the dime part
		AbstractStream rs = new DimeRecordStream(currentRecord);
		if (filter != null)
			rs = new ProgressInputStream(filter, rs, true);
	
		// Attachments are paired with parts in order, and the list is dropped after its last entry
		// is used.
		DimePart part = new DimePart(type, content_type, rs);
		/* Add the attachment object to the part. */
		if (attachments != null) {
			part.setAttachment(attachments.get(attachmentIndex++));
			if (attachmentIndex == attachments.size()) {
				/* Finished with the attachments list. */
				attachments = null;
			}
		}

		count--;
		return part;
		
	}

	/**
	 * Consume and discard the next parts. 
	 * 
	 * @see DimePart#close()
	 */
	public void drain() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		// The current record is closed before anything further is read. Each remaining part is
		// then read and closed in turn.
		if (currentRecord != null) {
			currentRecord.close();
		}
		while (hasNext()) {
			next().close();
		}
	}

	public int getCount() {
		return count;
	}

	public void setEnd(boolean end_) {
		end = end_;
	}

	public boolean isEnd() {
		return end;
	}

	
	private boolean firstRecord = true;

	private DimeRecord currentRecord = null;
	
	private DataInputStream input;

	private Vector attachments = null;

	private int attachmentIndex = 0;

	private int count = -1;

	private boolean end = false;
	
	private ByteSink filter = null;
	
}
