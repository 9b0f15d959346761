/*
 * Forwards reads to any InputStream, while seekability, length, position and seek are answered by
 * the source only when it is itself an AbstractStream. For other sources the length queries return
 * -1, isSeekable returns false, and position2 and seek throw an IOException naming the source
 * class. Closing this wrapper never closes the source, so whoever opened the source must close it.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an {@link InputStream} and depending on the state of the target stream
 * delegates to it to provide services like seek(), size(), etc. 
 * 
 */
public class PositionalInputStream extends AbstractStream {
    /**
     * @param source the stream to wrap
     */
    public PositionalInputStream(InputStream source) {
        // Every method dereferences the source, so it must not be null.
        m_source = source;
        m_name2 = null;
        m_closeLocked = false;
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    @Override
    public boolean isSeekable() {
        if (m_source instanceof AbstractStream) {
            return ((AbstractStream) m_source).isSeekable();
        }
        return false;
    }

    @Override
    public long bytesRemaining() {
        if (m_source instanceof AbstractStream) {
            return ((AbstractStream) m_source).bytesRemaining();
        }
        // StreamUtils.copy(AbstractStream, ...) passes this value on as the byte count, and -1
        // makes it copy until the source runs dry instead of a fixed length.
        return -1;
    }

    @Override
    public long totalLength() {
        if (m_source instanceof AbstractStream) {
            return ((AbstractStream) m_source).totalLength();
        }
        return -1;
    }

    @Override
    public long position2() throws IOException {
        if (m_source instanceof AbstractStream) {
            return ((AbstractStream) m_source).position2();
        }
        // Throws rather than returning a sentinel, because no position can be reported for a plain
        // stream.
        throw new IOException("Cannot get position with class: " + m_source.getClass().getName());
    }

    @Override
    public long seek(long offset) throws IOException {
        if (m_source instanceof AbstractStream) {
            // The result is the position the source reports after the seek, not necessarily the
            // requested offset.
            return ((AbstractStream) m_source).seek(offset);
        }
        throw new IOException("Cannot seek with class: " + m_source.getClass().getName());
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        return m_source.read(buf, offset, length);
    }

    @Override
    public int read() throws IOException {
        return m_source.read();
    }

    @Override
    public int available() throws IOException {
        return m_source.available();
    }

    @Override
    public void close() throws IOException {
        // Unless locked, close returns without touching the source, so the source stays usable
        // after this wrapper is closed.
        if (m_closeLocked) {
            throw new IOException("Cannot close this stream!");
        }
    }

    /*-------------------------------------------------------------------------
     * ACCESSORS
     *-----------------------------------------------------------------------*/
    @Override
    public String getName2() {
        return m_name2;
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private InputStream m_source;
    private String m_name2;
    private boolean m_closeLocked;

}
