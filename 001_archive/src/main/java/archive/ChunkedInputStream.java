/*
 * Reads a chunked byte stream one byte at a time. Before each byte, read() lets readChunkHeader
 * load the next hexadecimal chunk size when the current chunk is spent. It then returns one byte
 * from the wrapped stream and counts it off remaining. Once eof is set, every later read returns
 * -1 without touching the wrapped stream. Size lines are read through ChunkedInputReader.readLine
 * into the one reused StringBuffer.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends InputStream {
    public ChunkedInputStream(InputStream in)
    {
      this.in = in;
      this.remaining = 0L;
      this.buffer = new StringBuffer();
      this.eof = false;
    }

    @Override
    public int read() throws IOException {
        readChunkHeader();

        if (this.eof) {
            return -1;
        }
        int b = this.in.read();
        if (b == -1) {
            return -1;
        }
        this.remaining -= 1L;
        return b;
    }

    // Reads the hexadecimal size line of the next chunk once the current one is used up;
    // a size of zero marks the end of the stream.
    private void readChunkHeader() throws IOException {
        try {
            if (this.eof) {
                return;
            }
            if (this.remaining != 0L) {
                return;
            }
            String line = null;
            // Blank lines come back from readLine as null, so they are read past until a non-empty
            // line arrives.
            do
                line = readLine(this.in);
            while (line == null);
            // Anything after the first space is dropped before parsing, so a line "1a ext" gives
            // remaining 26.
            int delim = line.indexOf(32);
            this.remaining = Long.parseLong(delim == -1 ? line : line.substring(0, delim), 16);
            if (this.remaining == 0L)
                this.eof = true;
        } catch (Throwable e) {
            throw new IOException("Failed with chunked input stream: " + e.getLocalizedMessage());
        }
    }

    private String readLine(InputStream in) throws IOException {
        this.buffer.setLength(0);
        ChunkedInputReader.readLine(in, this.buffer);
        String scannedLine = this.buffer.toString();
        if (scannedLine.length() == 0) {
            return null;
        }
        return scannedLine;
    }

    private InputStream in;
    private StringBuffer buffer;
    private long remaining;
    private boolean eof;
}
