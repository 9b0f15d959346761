/*
 * Wraps an input stream with a type, a name and an optional compression layer, and lets callers
 * read its length, copy it out, or discard and close it. The constructor picks the wrapper from
 * the compression code. close drains the stream, closes it and drops it, so later calls see no
 * stream.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public class ContentStream {

    private String label;
    private int type;
    private String name;
    private DescribedInputStream stream;
    private Object attachment;
    private int compression;
    private String tag;

    public ContentStream (
        int type,
        String name,
        DescribedInputStream input) throws IOException {
        this(type, name, input, 1);
    }

    public ContentStream (
        int                     type,
        String                  name,
        DescribedInputStream    input,
        int                     compression
    ) throws IOException {
        // Wrap the input according to the compression mode.
        switch(compression) {
        // Code 2 compresses the input via StreamCompressor, and code 3 decompresses it with an
        // Inflater and counts the bytes; other codes, including the default 1, pass the input
        // through.
        case 2:
            input = StreamCompressor.deflate(input);
            break;
        case 3:
            input = new CountingInputStream(new InflaterInputStream(input));
            break;
        default:
            break;
        }

        this.stream         = input;
        if (this.stream != null) {
            this.stream.setName(name);
        }

        this.type           = type;
        this.name           = name;
        this.attachment     = null;
        this.label          = null;
        this.compression    = compression;
        this.tag            = null;
    }

    public int  getType() {return type;}
    public String   getName() {return name;}
    /**
     * Reports 0 once the stream is closed or detached.
     */
    public long getLength() {
        if (this.stream == null) {
            return 0;
        }
        return this.stream.totalLength();
    }

    public DescribedInputStream getStream() {
        return this.stream;
    }
    public void setAttachment(Object o) {this.attachment = o;}

    public int getCompression() {return this.compression;}

    public String getTag() {return this.tag;}
    public void setTag(String tag) {this.tag = tag;}

    public void close() throws IOException {
        if (this.stream != null) {
            this.drain();
            this.stream.close();
            this.stream = null;
        }
    }

    /**
     * Reads and discards only while available() reports bytes, so data not yet reported stays
     * unread; every error is swallowed so that close still proceeds.
     */
    protected void drain() {
        if (this.stream == null) {
            return;
        }

        // Discard whatever is still available; errors are ignored.
        try {
            int available = this.stream.available();
            if (available > 0) {
                byte[] buffer = new byte[1024];
                while (this.stream.available() > 0) {
                    if (this.stream.read(buffer) == -1) {
                        break;
                    }
                }
            }
        } catch (Throwable exDrain) {
        }
    }

    /**
     * Same as close: discards the rest of the stream.
     */
    public void skip() throws IOException {
        close();
    }

    /**
     * Drops the reference without closing it, so later close and drain calls do nothing to the old
     * stream.
     */
    public void detachStream() {
        this.stream = null;
    }

    public void writeTo(OutputStream out, CopyMonitor throttle)
        throws IOException {
        StreamUtils.copy(getStream(), out, throttle);
    }

}

// EOF
