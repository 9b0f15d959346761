package archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for reading data.
 */
public class FullyReader {
    public static void readFully(InputStream in, byte buf[]) throws IOException {
        FullyReader.readFully(in, buf, 0, buf.length);
    }

    public static void readFully(InputStream in, byte buf[], int offset, int count) throws IOException {
        FullyReader.readFully(in, buf, offset, count, true);
    }

    /**
     * Read in a certain number of bytes into a buffer.
     *
     * @param in        the input stream
     * @param buf       the buffer
     * @param offset    the offset
     * @param length    the number of bytes
     * @param eofIsFail true to throw on a premature end of stream
     * @return true if complete. false if EOF when eofIsFail is false,
     *         throw EOFException if EOF when eofIsFail is true.
     * @throws IOException if reading fails
     */
    public static boolean readFully(InputStream in, byte buf[], int offset, int length, boolean eofIsFail)
            throws IOException {
        int bytesRead = 0;
        // Loops because one read may return fewer bytes than asked.
        while (bytesRead < length) {
            int count = in.read(buf, offset + bytesRead, length - bytesRead);
            // Bytes already read stay in the buffer when end of stream is hit.
            if (count < 0) {
                if (eofIsFail)
                    throw new EOFException();
                else
                    return false;
            }
            // A zero-byte read loops again without progress.
            bytesRead += count;
        }
        return true;
    }
}
