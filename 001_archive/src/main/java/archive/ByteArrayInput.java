package archive;

import java.io.IOException;

/**
 * Input source backed by an in-memory byte array.
 */
public class ByteArrayInput
    extends Attachment
{
    /**
     * Create an input source backed by {@code length} bytes starting at {@code offset}.
     *
     * @param data   the backing byte array.
     * @param offset the starting offset within the array.
     * @param length the number of bytes to read.
     * @throws IOException if the byte stream cannot be initialized.
     */
    public ByteArrayInput(byte[] data, int offset, int length)
        throws IOException
    {
        // Only the binary stream is supplied; the other two attachment arguments are null, and
        // range errors surface from the stream.
        super(null, new BinaryStream(data, offset, length), null);
    }
}
