package archive;

import arc.exception.AbortedException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides a wrapper for InputStream data which reports the bytes read
 * to a {@link ByteSink} listener. Without a listener the reads are
 * simply passed through to the source.
 * 
 */
public class ProgressInputStream extends DescribedInputStream {
    /* Listener states */
    private static final int SS_INACTIVE = 0;
    private static final int SS_ACTIVE = 1;
    private static final int SS_RUNNING = 2;

    /**
     * Constructor. Creates a new tracker for the supplied listener. This
     * can either engage the listener on the first read or leave it inactive.
     * @param listener the listener progress is reported to
     * @param source   the input stream source of progress data
     * @param enable   true to engage, false to leave inactive
     */
    public ProgressInputStream(ByteSink listener, AbstractStream source, boolean enable) {
        // The total is taken once from the bytes remaining at construction; later reads on the
        // source before this wrapper are not counted.
        this(listener, source, source.bytesRemaining(), enable);
        m_source = source;
    }

    /**
     * Constructor. Creates a new tracker that reports to a {@link ProgressListener} (a ByteSink
     * under other names) and reads from a {@link DescribedInputStream}.
     * @param progress   the listener progress is reported to
     * @param source     the input stream source of progress data
     * @param initialize true to report the total on the first read, false to leave inactive
     */
    public ProgressInputStream(ProgressListener progress, DescribedInputStream source, boolean initialize) {
        this(progress, source, source.remaining(), initialize);
        m_describedSource = source;
    }

    private ProgressInputStream(ByteSink listener, InputStream in, long totalLength, boolean enable) {
        m_listener = listener;
        m_in = in;
        m_bytesRead = 0;
        m_totalLength = totalLength;
        if (enable) {
            m_state = SS_ACTIVE;
        } else {
            m_state = SS_INACTIVE;
        }
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int readLength;
        // If there is no attached listener just read from the source.
        if (m_listener == null) {
            readLength = m_in.read(buffer, offset, length);
        } else {
            if (m_state == SS_ACTIVE) {
                // On the first read while active, the listener is told the total once and the
                // state moves to running.
                m_listener.writeLongTo(0, m_totalLength);
                m_state = SS_RUNNING;
            }
            readLength = m_in.read(buffer, offset, length);
            if (readLength > 0) {
                try {
                    // The listener is told each chunk size; an abort is rethrown as is, anything
                    // else becomes an IOException.
                    m_listener.seek(readLength);
                    m_bytesRead += readLength;
                } catch (AbortedException alx) {
                    throw alx;
                } catch (Throwable exc) {
                    throw new IOException(exc.getMessage());
                }
                // Terminate the task when all the data has been read.
                if (m_state == SS_RUNNING && m_bytesRead == m_totalLength) {
                    m_listener.writeIndex(0);
                    m_state = SS_INACTIVE;
                }
            } else {
                // A zero or -1 read notifies the listener instead of reporting progress.
                m_listener.isClosed();
            }
        }
        return readLength;
    }

    @Override
    public int read() throws IOException {
        int readValue;
        if (m_listener == null) {
            readValue = m_in.read();
        } else {
            if (m_state == SS_ACTIVE) {
                m_listener.writeLongTo(0, m_totalLength);
                m_state = SS_RUNNING;
            }
            readValue = m_in.read();
            // Only end of stream (-1) counts as no progress here.
            if (readValue >= 0) {
                try {
                    m_listener.seek(1);
                    m_bytesRead++;
                } catch (AbortedException alx) {
                    throw alx;
                } catch (Throwable exc) {
                    throw new IOException(exc.getMessage());
                }
                // Terminate the task when all the data has been read.
                if (m_state == SS_RUNNING && m_bytesRead == m_totalLength) {
                    m_listener.writeIndex(0);
                    m_state = SS_INACTIVE;
                }
            } else {
                m_listener.isClosed();
            }
        }
        return readValue;
    }

    @Override
    public long remaining() {
        if (m_describedSource != null) {
            return m_describedSource.remaining();
        }
        return m_source.bytesRemaining();
    }

    @Override
    public long totalLength() {
        if (m_describedSource != null) {
            return m_describedSource.totalLength();
        }
        return m_source.totalLength();
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private ByteSink m_listener;
    private AbstractStream m_source;
    private long m_bytesRead;
    private long m_totalLength;
    private int m_state;
    private DescribedInputStream m_describedSource;
    // The stream read from: m_source or m_describedSource, whichever was given.
    private InputStream m_in;

}
