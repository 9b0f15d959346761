package archive;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads framed streams one after another from a single input; each frame has a 16-byte header, a
 * name, then content.
 */
public class MessageReader implements PacketReader {

    private InputStream input;
    private int chunkCount;
    private List pendingItems;
    private int itemIndex;
    private byte[] header;
    private boolean paused = false;
    private ContentStream lastStream;
    private ProgressListener filter;

    public MessageReader(InputStream source) {
        this.input = new DelegatingInputStream(source);
        this.chunkCount = -1;
        this.pendingItems = null;
        this.header = new byte[16];
        this.lastStream = null;
        this.filter = null;
    }

    @Override
    public boolean hasNext() {
        // No header has been read yet.
        if (chunkCount == -1) {
            return true;
        }

        // More streams remain.
        if (chunkCount > 0) {
            return true;
        }
        return false;
    }

    @Override
    public ContentStream next() {
        try {
            // Get the next from the list:
            if (!hasNext()) {
                return null;
            }

            // Read the header: version (1), flags (1), length (8),
            // chunk count (4) and name length (2).
            this.readHeader();
            int pos = 0;

            // Get the version.
            byte version = ByteCodec.readByte(this.header, pos++);
            if (version != 1) {
                throw new Exception(
                    "Unsupported network protocol version ("
                    + version +") received from server."
                );
            }

            // Get the flags.
            byte flags = ByteCodec.readByte(this.header, pos++);

            // Now the length.
            long length = ByteCodec.readLong(this.header, pos);
            pos += 8;

            // Now the number of chunks
            this.chunkCount = ByteCodec.readInt(this.header, pos);
            pos += 4;

            // Now the name length,
            short nameLength = ByteCodec.readShort(this.header, pos);
            pos += 2;

            // Now the name:
            String contentName;
            if (nameLength == 0) {
                contentName = "content/unknown";
            } else {
                // Names up to 16 bytes reuse the header buffer; the header is already parsed, so
                // overwriting it is harmless.
                byte[] buffer =
                   (nameLength<=this.header.length ?
                       this.header : new byte[nameLength]);
                this.readFully(buffer, nameLength);
                contentName = new String(buffer, 0, nameLength, "UTF-8");
            }

            // Set up the content stream; a length of -1 means chunked.
            DescribedInputStream content;
            // Chunked content runs until its terminating chunk; otherwise exactly length bytes are
            // read.
            if (length == -1) {
                content = new CountingInputStream(
                    new ChunkedInputStream2(this.input)
                );
            } else {
                content = new LimitedInputStream(this.input, length);
            }

            //Add the filter:
            if (this.filter != null) {
                content = new ProgressInputStream(this.filter, content, true);
            }

            // Flag bit 0 marks compressed content.
            int compression = 1;
            // A compressed frame becomes mode 3, so ContentStream inflates it on read.
            if ((flags & 0x01) == 0x01) {
                compression = 3;
            }

            // Create the new ContentStream
            ContentStream item =
                new ContentStream(
                    1,
                    contentName,
                    content,
                    compression
                );

            //Get the attachment:
            if (this.pendingItems != null) {
                // Attachments are handed out in order, one per frame, until the pending list is
                // used up.
                item.setAttachment(
                    this.pendingItems.get(this.itemIndex++)
                );
                if (this.itemIndex == this.pendingItems.size()) {
                    this.pendingItems = null;
                }
            }

            this.lastStream = item;
            return item;
        } catch (Throwable t) {
            // Checked exceptions escape unwrapped even though next() declares none.
            throw sneakyThrow(t);
        }
    }

    private void readHeader() throws IOException {
        this.readFully(this.header, 16);
    }

    private void readFully(byte[] buffer, int length) throws IOException {
        int index = 0;
        int count = 0;
        // read() may return fewer bytes than asked, so this loops until the buffer is full.
        while (index < length) {
            // Fetch the requested number of bytes.
            count = this.input.read(buffer, index, (length - index));

            // A EOF is failure.
            if (count == -1) {
                // End of input in the middle of a header or name counts as failure.
                throw new Network.ExEOS();
            }

            // .. keep going until we fill the request or fail.
            index += count;
        }
    }

    @Override
    public int getPartCount() {return this.chunkCount;}

    @Override
    public void setChunked(boolean value) {this.paused = value;}

    @Override
    public boolean isChunked() {return this.paused;}

    @Override
    public void close() throws IOException {
        // Close the stream last handed out.
        if (this.lastStream != null) {
            this.lastStream.close();
        }

        // Read and close all remaining streams.
        ContentStream item = this.next();
        while (item != null) {
            item.close();
            item = this.next();
        }
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

// EOF
