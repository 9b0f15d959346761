package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a way to "detach" an existing OutputStream from its close()
 * method but otherwise supplies the complete OutputStream interface to
 * code that needs it. Streams created using "new DelegatingOutputStream(os)"
 * will apply any write operations against themself onto the underlying target
 * OutputStream.
 * 
 */
public class DelegatingOutputStream extends OutputStream {
    /**
     * Constructor providing initial target stream
     * @param target the stream written to
     */
    public DelegatingOutputStream(OutputStream target) {
        // Every write and flush is passed straight to this target; only close is held back.
        m_target = target;
    }

    /** @see java.io.OutputStream#write(byte[], int, int) */
    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
        // Writes go through unchanged, so the target sees the same offsets and lengths the caller
        // passed.
        m_target.write(buf, offset, length);
    }

    /** @see java.io.OutputStream#write(int) */
    @Override
    public void write(int b) throws IOException {
        m_target.write(b);
    }

    /**
     * Overridden to effectively do nothing; the target stream
     * is not closed.
     */
    @Override
    public void close() {
    }

    /** @see java.io.OutputStream#flush() */
    @Override
    public void flush() throws IOException {
        // Flush is still forwarded, so buffered data reaches the target even though close does
        // not.
        m_target.flush();
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private OutputStream m_target;

}
