package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a wrapper for OutputStream data which reports the bytes written
 * to a {@link ByteSink} listener. Without a listener the writes are
 * simply passed through to the target.
 * 
 */
public class ProgressOutputStream extends OutputStream {
    /* Listener states */
    private static final int SS_INACTIVE = 0;
    private static final int SS_ACTIVE = 1;
    private static final int SS_RUNNING = 2;

    /*=========================================================================
     * CONSTRUCTORS
     *=======================================================================*/
    /**
     * Provides the target stream only. A listener can be attached later
     * via the begin() method.
     * @param out output stream the data is written to
     */
    public ProgressOutputStream(OutputStream out) {
        // With no listener, every write passes straight through to the target.
        this(null, out, 0, false);
    }

    /**
     * Constructor. Creates a new tracker for the supplied listener. This
     * can either engage the listener on the first write or leave it inactive.
     * @param listener   the listener progress is reported to
     * @param out        output stream the data is written to
     * @param totalBytes number of bytes that will be written
     * @param enable     true to engage, false to leave inactive
     */
    public ProgressOutputStream(ByteSink listener, OutputStream out, long totalBytes, boolean enable) {
        m_listener = listener;
        m_out = out;
        m_bytesWritten = 0;
        m_totalLength = totalBytes;
        if (enable) {
            m_state = SS_ACTIVE;
        } else {
            m_state = SS_INACTIVE;
        }
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    /**
     * Connects a listener to this stream.
     * @param listener   the listener progress is reported to
     * @param totalBytes number of bytes that will be written
     * @param enable     true to engage, false to leave inactive
     */
    public void begin(ByteSink listener, long totalBytes, boolean enable) {
        // Replaces any current listener; the previous one is not notified.
        m_listener = listener;
        m_bytesWritten = 0;
        m_totalLength = totalBytes;
        if (enable) {
            m_state = SS_ACTIVE;
        } else {
            m_state = SS_INACTIVE;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // If there is no attached listener just write to the target.
        if (m_listener == null) {
            m_out.write(buffer, offset, length);
        } else {
            if (m_state == SS_ACTIVE) {
                // The total is reported once, on the first write after the stream becomes active.
                m_listener.writeLongTo(0, m_totalLength);
                m_state = SS_RUNNING;
            }
            m_out.write(buffer, offset, length);
            m_bytesWritten += length;
            try {
                // Progress is reported after the target write, so a failed write reports nothing.
                m_listener.seek(length);
            } catch (Throwable exc) {
                throw new IOException(exc.getMessage());
            }
            // Terminate when all the data has been written.
            if (m_state == SS_RUNNING && m_bytesWritten >= m_totalLength) {
                m_listener.writeIndex(0);
                m_state = SS_INACTIVE;
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // If there is no attached listener just write to the target.
        if (m_listener == null) {
            m_out.write(b);
        } else {
            if (m_state == SS_ACTIVE) {
                m_listener.writeLongTo(0, m_totalLength);
                m_state = SS_RUNNING;
            }
            m_out.write(b);
            m_bytesWritten++;
            try {
                m_listener.seek(1);
            } catch (Throwable exc) {
                throw new IOException(exc.getMessage());
            }
            // Terminate when all the data has been written.
            if (m_state == SS_RUNNING && m_bytesWritten == m_totalLength) {
                m_listener.writeIndex(0);
                m_state = SS_INACTIVE;
            }
        }
    }

    @Override
    public void flush() throws IOException {
        m_out.flush();
    }

    /**
     * Detaches the listener, notifying it first unless it is running.
     */
    public void detach() {
        // A running listener is detached without a finish notice; any other state gets one first.
        // The listener must not be null here.
        if (m_state != SS_RUNNING) {
            m_listener.writeIndex(0);
            m_state = SS_INACTIVE;
        }
        m_listener = null;
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private ByteSink m_listener;
    private OutputStream m_out;
    private long m_bytesWritten;
    private long m_totalLength;
    private int m_state;

}
