package archive;

/**
 * Provides a way to "simulate" reading from an input stream without using
 * any resources - the reads only count down a fixed length and no data
 * is stored into the supplied buffers.
 * 
 */
public class LimitedInputStream extends AbstractStream {
    /** Constructor */
    public LimitedInputStream(long length) {
        // Reads only move this counter; the caller's buffers are never written.
        m_position = 0;
        m_length = length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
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
    public int read() {
        if (m_position == m_length) {
            return -1;
        }
        // The single-byte read does not advance the position, so repeated calls never reach the
        // end.
        return 1;
    }

    @Override
    public long totalLength() {
        return m_length;
    }

    @Override
    public long bytesRemaining() {
        return m_length - m_position;
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private long m_position;
    private long m_length;
}
