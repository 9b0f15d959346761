package archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a filter stream for wrapping an existing InputStream; this
 * stream limits the maximum number of bytes that can be read from the
 * source stream. Useful for emulating references to a portion of a larger
 * input stream.
 *
 */
public class BoundedInputStream extends AbstractStream {
    /**
     * Constructor
     * @param source the source stream to link to
     * @param limit  the maximum number of bytes that can be read
     */
    public BoundedInputStream(InputStream source, long limit) {
        m_stream = source;
        m_length = limit;
        m_readCount = 0;
        // The source is owned by default, so closing this stream closes the source too.
        m_ownsStream = true;
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    /** @see AbstractStream#position2() */
    @Override
    public long position2() {
        return m_readCount;
    }

    /** @see AbstractStream#isSeekable() */
    @Override
    public boolean isSeekable() {
        if (m_stream instanceof AbstractStream) {
            return ((AbstractStream) m_stream).isSeekable();
        }
        return false;
    }

    /**
     * Supports seek operations by advancing the stream to the appropriate
     * offset (only supported if the underlying stream implements AbstractStream).
     * @param position new stream position
     * @return long       position after operation
     * @exception IOException seek failed
     */
    @Override
    public long seek(long position) throws IOException {
        // Seeking to the current position needs no source access, even for a non-seekable source.
        if (position == m_readCount) {
            return m_readCount;
        }
        if (m_stream instanceof AbstractStream) {
            AbstractStream src = (AbstractStream) m_stream;
            long pos = src.position2();
            if (pos < 0) throw new IOException("Invalid stream position: " + pos);
            // delta is the source position of this stream's offset 0, e.g. source at 150 after 50
            // bytes read gives 100.
            long delta = pos - m_readCount;
            // The target must lie strictly before the limit; seeking to exactly the end is
            // rejected.
            if (position >= m_length)
                throw new IOException("Attempt to seek past end of stream (size=" + m_length + "): " + position);
            // The source is moved to its own position and the result is mapped back, e.g. seek(20)
            // with delta 100 asks the source for 120.
            m_readCount = src.seek(delta + position) - delta;
        }
        // A non-AbstractStream source leaves the position unchanged without an error.
        return m_readCount;
    }

    /**
     * Implements {@link InputStream#read(byte[], int, int)}.
     * @param buffer the buffer to read data into
     * @param offset the offset into the buffer to start reading
     * @param length the maximum number of bytes available to read
     * @return int the number of bytes in the buffer read from the stream;
     *             -1 on end of stream
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // After close the source is null and every array read reports end of stream.
        if (m_stream == null) {
            return -1;
        }
        // Nothing is left to read within the limit.
        if (m_readCount == m_length) {
            return -1;
        }

        // If a limit is set, make sure we don't attempt to read
        // beyond it.
        if (m_length != -1) {
            // A limit of -1 means unbounded; any other limit cuts the read to the bytes left.
            if (m_readCount + length > m_length) {
                length = (int) (m_length - m_readCount);
            }
        }
        int readCount = m_stream.read(buffer, offset, length);
        // Running out before the limit is an error rather than a short end of stream.
        if (readCount == -1) {
            // An unbounded stream has no limit to fall short of.
            if (m_length == -1) {
                return -1;
            }
            // The source ended before the limit was reached.
            throw new EOFException("End of stream found (EOF). Attempting to read " + length +
                                   " byte(s). Read " + m_readCount + " byte(s) so far. Expected to read a total of " +
                                   m_length + " byte(s)");
        }
        if (readCount < -1) {
            throw new IOException("Underlying stream indicated it has read less than -1 bytes: " + readCount);
        }
        m_readCount += readCount;
        return readCount;
    }

    /** Implements {@link InputStream#read()} */
    @Override
    public int read() throws IOException {
        // Unlike the array read, this does not check for a closed source.
        if (m_readCount == m_length) {
            return -1;
        }
        int b = m_stream.read();
        // Only a real byte is counted; -1 leaves the count as is.
        if (b >= 0) m_readCount++;
        return b;
    }

    /**
     * @see AbstractStream#bytesRemaining()
     */
    @Override
    public long bytesRemaining() {
        if (m_stream == null) return 0;
        return m_length - m_readCount;
    }

    /**
     * @see AbstractStream#totalLength()
     */
    @Override
    public long totalLength() {
        if (m_stream == null) return 0;
        return m_length;
    }

    /** 
     * Skips whatever remains of the source up to the limit.
     */
    @Override
    public void drain() throws IOException {
        if (bytesRemaining() > 0) {
            // skip may skip fewer bytes, but the count is still set to the limit.
            m_stream.skip(bytesRemaining());
            m_readCount = m_length;
        }
    }

    /** @see java.io.InputStream#close() */
    @Override
    public void close() throws IOException {
        // Closes at most once; later calls do nothing, and reads then return -1.
        if (m_ownsStream) {
            m_stream.close();
            m_stream = null;
            m_ownsStream = false;
        }
    }

    /*=========================================================================
     * DATA MEMBERS
     *=======================================================================*/

    /* The stream we will be reading data from. */
    private InputStream m_stream;
    /* The number of bytes that can be read before the end-of-stream is reached. */
    private long m_length;
    /* The number of bytes that have been read from the source input stream. */
    private long m_readCount;
    /* Flag for closing the underlying stream */
    private boolean m_ownsStream;

}
