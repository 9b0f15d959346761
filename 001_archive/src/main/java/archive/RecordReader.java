package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads new records from an input.
 * <p>
 * Can stream the input, or operate it in blocking mode.
 *
 */
public class RecordReader {

    private InputStream input;
    /**
     * 12-byte header: an 8-byte length at offset 0, then a 4-byte type at offset 8.
     */
    private byte[] header = new byte[12];
    /**
     * Long.MIN_VALUE means no header has been read for the current record.
     */
    private long length = Long.MIN_VALUE;

    @SuppressWarnings("unused")
    private int type;
    @SuppressWarnings("unused")
    private long recordCount;

    public RecordReader(InputStream input) {
        this.input = input;
    }

    /**
     * Does not block: the header is read only once all 12 bytes are already available.
     */
    public boolean isReady() throws IOException {

        if (this.length != Long.MIN_VALUE) {
            return true;
        }

        if (this.input.available() >= this.header.length) {

            readHeader();

            return true;

        } else {

            return false;
        }
    }

    private void readHeader() throws IOException {

        FullyReader.readFully(this.input, this.header);

        this.length = ByteUtil.getLong(this.header, 0);
        this.type = ByteUtil.getInt(this.header, 8);
        this.recordCount++;
    }

    public void ensureHeader() throws IOException {

        if (this.length != Long.MIN_VALUE) {
            return;
        }

        // Blocks until the full header arrives.
        readHeader();
    }

    public boolean isEndOfStream() {

        // A length of -1 marks the end of the stream.
        if (this.length == -1L) {
            return true;
        } else {
            return false;
        }
    }

    public long getLength() {
        return this.length;
    }

    public int available() throws IOException {

        // Before a header is read nothing counts as available, even if bytes are buffered.
        if (this.length == Long.MIN_VALUE) {
            return 0;
        } else {
            return this.input.available();
        }
    }

    /**
     * Detaches the current input stream, placing this record reader
     * into the state for reading a new record (the header will need to be read).
     */
    public InputStream detach() {

        // The stream stays open and is returned to the caller.
        this.length = Long.MIN_VALUE;

        return this.input;
    }

    public void close() throws IOException {

        if (this.input != null) {
            this.input.close();
        }
    }
}
