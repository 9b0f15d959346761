/*
 * Exposes bytes p_offset up to p_offset + p_length of an array as a content item's stream.
 */
package archive;

import java.io.IOException;

public class ByteArrayStreamSource extends ContentItem {
    public ByteArrayStreamSource(byte[] p_source, int p_offset, int p_length) throws IOException {
        super(null, new ByteArrayStream(p_source, p_offset, p_offset + p_length), null);
    }
}
