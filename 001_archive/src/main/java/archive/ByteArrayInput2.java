package archive;

import java.io.UnsupportedEncodingException;

/**
 * Provides an InputStream over the bytes of a string encoded with a
 * specific character set. If the character set does not exist, the
 * constructor throws an UnsupportedEncodingException.
 * 
 */
public class ByteArrayInput2 extends AbstractStream {
    /**
     * Constructor.
     * @param  data        character data to use in conversion
     * @param  charsetName character set name
     * @throws UnsupportedEncodingException if encoding did not exist
     */
    public ByteArrayInput2(String data, String charsetName) throws UnsupportedEncodingException {
        // The string is encoded once here; later reads copy from this array.
        m_data = data.getBytes(charsetName);
        m_pos = 0;
    }

    /*-------------------------------------------------------------------------
     * PUBLIC METHODS
     *-----------------------------------------------------------------------*/
    @Override
    public int read(byte[] buffer, int offset, int length) {
        int avail = m_data.length - m_pos;
        // A zero-length read at the end returns 0, not -1, because length is not above avail.
        if (length > avail) {
            if (avail == 0) {
                return -1;
            }
            length = avail;
        }
        System.arraycopy(m_data, m_pos, buffer, offset, length);
        m_pos += length;
        return length;
    }

    @Override
    public int read() {
        if (m_pos == m_data.length) {
            return -1;
        }
        // Masked so bytes from 0x80 up come back as 128-255 and not as negative values or -1.
        return m_data[m_pos++] & 0xFF;
    }

    @Override
    public long bytesRemaining() {
        return m_data.length - m_pos;
    }

    @Override
    public long totalLength() {
        return m_data.length;
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    private byte[] m_data;
    private int m_pos;

}
