/*
 * An XML writer that collects all output in a PooledStringBuilder borrowed from BufferPool2 when
 * it is constructed. getResult closes any open tags and then returns the text. reset clears both
 * the tag state and the buffer. The buffer goes back to the pool when the object is finalized.
 */
package archive;

import java.io.IOException;

public class XmlStringWriter extends AbstractXmlWriter {
    private PooledStringBuilder buffer;
    private int bufferSize;
    private boolean closed;

    public XmlStringWriter() {
        this("UTF-8");
    }

    public XmlStringWriter(int bufferSize) {
        this("UTF-8", bufferSize);
    }

    public XmlStringWriter(String encoding) {
        // The encoding argument is passed on with the default buffer size.
        this(encoding, 0);
    }

    public XmlStringWriter(String encoding, int bufferSize) {
        super(encoding);
        this.closed = false;
        // Zero selects 1024, which is both the initial capacity and the extra growth on each
        // enlargement.
        if (bufferSize == 0) {
            bufferSize = 1024;
        }
        this.bufferSize = bufferSize;
        this.buffer = BufferPool2.obtainWithCapacity(this.bufferSize);
    }

    public String getResult() {
        closeAll();
        return this.buffer.toString();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        this.buffer.reset();
    }

    @Override
    protected void finalize() throws Throwable {
        BufferPool2.release(this.buffer);
        super.finalize();
    }

    @Override
    protected void writeRaw(String text) {
        if (!this.closed) {
            // Each enlargement adds bufferSize chars beyond what the append needs, for example
            // 1024 extra with the default size.
            appendTo(this.buffer, text, this.bufferSize);
        }
    }

    private static void appendTo(PooledStringBuilder buffer, String text, int grow) {
        buffer.appendStringWithGrowth(text, grow);
    }
}
