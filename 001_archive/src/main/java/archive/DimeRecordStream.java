/*
 * Exposes one DimeRecord as a readable stream for a DimePart, passing reads and lengths to the
 * record and turning its failures into I/O exceptions.
 */
package archive;

import arc.message.DimeRecord;
import arc.network.Network;

import java.io.IOException;

/**
 * A stream across a DimeRecord.
 */
class DimeRecordStream extends DescribedInputStream {

	public DimeRecordStream(DimeRecord record_) {
		record = record_;
	}
	
	public long remaining() {
		// A closed stream reports zero here rather than asking the record.
		if (record == null) 
			return 0;
		else
			return record.bytesRemaining();
	}
	
	public long totalLength() {
		if (record == null) 
			return 0;
		else
			return record.totalLength();
	}
	
	
	public void close() throws IOException {
		try {
			if (record != null) {
				record.close();
				// Clearing the record makes a second close do nothing.
				record = null;
			}
		} catch (Throwable t) {
			/* Wrap. */
			throw new IOException(t.getMessage());
		}
	}

	public int read() throws IOException {
		return record.read();
	}

	public int read(byte[] buf, int offset, int len)
		throws Network.ExIO {
		try {
			return record.read(buf, offset, len);
		} catch (IOException ioe) {
			// Only the message is kept, not the original exception.
			throw new Network.ExIO(ioe.getMessage());
		}
	}

	private DimeRecord record; 
	
}
