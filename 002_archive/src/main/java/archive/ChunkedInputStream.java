package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes chunked transfer data: a hex size line, then that many bytes, repeated until a zero-size
 * chunk.
 */
public class ChunkedInputStream extends InputStream {

    private InputStream         source;
    private StringBuffer        lineBuffer;
    private long                chunkRemaining;
    private boolean             finished;

    public ChunkedInputStream(InputStream source) {
        this.source         = source;
        this.chunkRemaining = 0L;
        this.lineBuffer     = new StringBuffer();
        this.finished       = false;
    }

    @Override
    public int read() throws IOException {
        // Read the next chunk header once the current chunk is used up.
        this.readChunkHeader();
        if (this.finished) {
            return -1;
        }

        // Attempt to read a byte from the source.
        int value = this.source.read();
        // Early end of the source returns -1 without marking the stream finished.
        if (value == -1) {
            return -1;
        }

        // Otherwise, decrement the chunk and return it.
        this.chunkRemaining--;
        return value;
    }

    private void readChunkHeader() throws IOException {
        try {
            // If finished, bail out.
            if (this.finished) {
                return;
            }

            // If current chunk not finished then returns.
            if (this.chunkRemaining != 0) {
                return;
            }

            // Wait for a valid line (ignoring null ones).
            String line = this.readLine(this.source);
            // Blank lines, such as the separator after chunk data, are skipped; this relies on
            // readLine blocking.
            while (line == null) {
                line = this.readLine(this.source);
            }

            // Extract the hex length (up to the first space)
            int    space = line.indexOf((int)' ');
            String hex   = (
                space == -1 ?
                    line : line.substring(0, space)
            );

            // Convert the hex string into a long.
            this.chunkRemaining = Long.parseLong(hex, 16);
            if (this.chunkRemaining == 0) {
                // No more chunks.
                this.finished = true;
            }

        } catch (Throwable t) {
            // Parse and read errors become an IOException carrying only the message.
            throw new IOException("Failed with chunked input stream: "
                + t.getLocalizedMessage()
            );
        }
    }

    private String readLine(InputStream in) throws IOException {
        this.lineBuffer.setLength(0);
        ResponseStream.readLine(in, this.lineBuffer);

        String line = this.lineBuffer.toString();

        // If empty then return null.
        if (line.length() == 0) {
            return null;
        }
        return line;
    }

}

// EOF
