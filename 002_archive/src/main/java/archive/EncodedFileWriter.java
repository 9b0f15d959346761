package archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/* Simple binary file writer.  It accepts String input
   and writes using the specified character encoding.  It buffers
   internally.  An existing file is truncated when opened.  It just
   writes the characters that were given, without newlines or
   anything else.
  */
public class EncodedFileWriter {
    private RandomAccessFile file;
    private long position;
    private byte[] buffer;
    private int bufferLength;

    private long bytesWritten;

    private Charset charset;

    public EncodedFileWriter (File f) throws IOException {
        this(f, "utf-8");
    }

    public EncodedFileWriter (File f, String charset) throws IOException {
        boolean exists = f.exists();
        file = new RandomAccessFile(f, "rw");
        if (exists)
            file.setLength(0);
        // Minus one marks the position as unset; the writer never reads or updates it afterwards.
        this.position = -1;
        // Writes of up to 1024 bytes are gathered here; anything longer goes straight to the file.
        this.buffer = new byte[1024];
        this.bufferLength = 0;
        this.bytesWritten = 0;
        this.charset = Charset.forName(charset);
    }

    public void write (String s) throws IOException {
        // Encoding allocates a fresh heap buffer, so array() is available, but only the bytes up
        // to limit() hold the encoded text. The array may be longer than that.
        ByteBuffer out = charset.encode(s);
        writeBytes(out.array(), out.limit());
    }

    private void flushBuffer () throws IOException {
        if (bufferLength == 0)
            return;
        file.write(buffer, 0, bufferLength);
        bytesWritten += bufferLength;
        bufferLength = 0;
    }

    private void writeBytes (byte[] bytes, int length) throws IOException {
        // If the given byte array is larger than the buffer, we just
        // flush out what we have been buffering so far and then write
        // it directly.

        // Otherwise, we'll buffer it, flushing our disk buffer
        // to make room if necessary.
                
        if (length > buffer.length) {
            // Buffered bytes must reach the file before the large write, or output would come out
            // of order.
            flushBuffer();
            file.write(bytes, 0, length);
            bytesWritten += length;
        }
        else {
            // Example: with 1000 bytes buffered, a 100-byte write does not fit in the 24 bytes
            // left, so the buffer is flushed first.
            if (length > buffer.length - bufferLength)
                flushBuffer();
            System.arraycopy(bytes, 0, buffer, bufferLength, length);
            bufferLength += length;
        }
    }

    public void close () throws IOException {
        // Without this flush, up to 1024 buffered bytes would be lost when the file is closed.
        flushBuffer();
        file.close();
    }
}
