package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an input stream which counts the number of bytes read.
 * Closing this stream closes the underlying stream.
 * 
 */
public class CountingInputStream extends AbstractStream {
    /**
     * Constructor.
     * @param input the stream to read from
     */
    public CountingInputStream(InputStream input) {
        m_stream = input;
        m_closeSource = true;
        // -1 marks that nothing has been read yet, so totalLength is -1 until the first successful
        // read.
        m_count = -1;
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/

    /** @see java.io.InputStream#read(byte[],int,int) */
    @Override
    public int read(byte[] outbuf, int off, int len) throws IOException {
        // The count grows only by bytes actually returned; end of stream leaves it unchanged.
        int b = m_stream.read(outbuf, off, len);
        if (b == -1) return -1;
        if (m_count == -1) {
            m_count = b;
        } else {
            m_count += b;
        }
        return b;
    }

    /** @see java.io.InputStream#read() */
    @Override
    public int read() throws IOException {
        int b = m_stream.read();
        if (b == -1) return -1;
        if (m_count == -1) {
            m_count = 1;
        } else {
            m_count++;
        }
        return b;
    }

    /** @see AbstractStream#bytesRemaining() */
    @Override
    public long bytesRemaining() {
        // The remaining length is always reported as unknown.
        return -1;
    }

    /** @see AbstractStream#totalLength() */
    @Override
    public long totalLength() {
        // Returns bytes read so far, not the source's full length.
        return m_count;
    }

    /** @see java.io.InputStream#available() */
    @Override
    public int available() throws IOException {
        return m_stream.available();
    }

    /** @see java.io.InputStream#close() */
    @Override
    public void close() throws IOException {
        // The flag is set in the constructor and never cleared, so close always closes the source.
        if (m_closeSource) {
            m_stream.close();
        }
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    /* The stream we are counting. */
    private InputStream m_stream;
    /* True if the stream should be closed. */
    private boolean m_closeSource;
    /* The number of bytes counted so far; -1 before the first read. */
    private long m_count;

}
