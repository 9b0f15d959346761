package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides a way to "simulate" reading from an input stream without using
 * any resources - the reads only count down a fixed length and no data
 * is stored into the supplied buffers.
 * <p>
 * Given a source stream, it instead reads at most the fixed length from that
 * source (002's callers use it so; the reading is done by BoundedInputStream).
 * 
 */
public class LimitedInputStream extends DescribedInputStream {
    /** Constructor */
    public LimitedInputStream(long length) {
        // Reads only move this counter; the caller's buffers are never written.
        m_position = 0;
        m_length = length;
    }

    /** Reads at most length bytes of source. */
    public LimitedInputStream(InputStream source, long length) {
        this(length);
        m_source = new BoundedInputStream(source, length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (m_source != null) {
            return m_source.read(buffer, offset, length);
        }
        if (m_position == m_length) {
            return -1;
        }
        // A read is cut to the bytes left, e.g. length 10 at position 95 of 100 returns 5.
        if (m_position + length > m_length) {
            length = (int) (m_length - m_position);
        }
        m_position += length;
        return length;
    }

    @Override
    public int read() throws IOException {
        if (m_source != null) {
            return m_source.read();
        }
        if (m_position == m_length) {
            return -1;
        }
        // The single-byte read advances the position by one, so repeated calls reach the
        // end.
        m_position++;
        return 1;
    }

    @Override
    public long totalLength() {
        if (m_source != null) {
            return m_source.totalLength();
        }
        return m_length;
    }

    @Override
    public long remaining() {
        if (m_source != null) {
            return m_source.bytesRemaining();
        }
        return m_length - m_position;
    }

    @Override
    public void close() throws IOException {
        if (m_source != null) {
            m_source.close();
        }
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private long m_position;
    private long m_length;
    /* The bounded source, or null when reads are only simulated. */
    private BoundedInputStream m_source;
}
