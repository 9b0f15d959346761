package archive;

import java.io.OutputStream;

/**
 * Provides an output stream which does nothing except count
 * the number of bytes that have been written to it.
 * 
 */
public class CountingOutputStream extends OutputStream {
    /*=========================================================================
     * GLOBAL EXPORTS
     *=======================================================================*/
    public final static CountingOutputStream INSTANCE = new CountingOutputStream();

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    @Override
    public void write(byte[] buf, int offset, int length) {
        // The buffer and offset are ignored; only the length is counted.
        m_count += length;
    }

    @Override
    public void write(int b) {
        // The shared INSTANCE keeps one running count across every caller.
        m_count++;
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private long m_count = 0;

}
