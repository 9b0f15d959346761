/*
 * Describes one piece of content by name and optional source path, and owns the
 * DescribedInputStream it reads from. reset swaps in a new stream, closing the old one, and
 * records its remaining length so isModified can later detect a change; rewind seeks back to the
 * start only when the stream allows random access, and close releases it.
 */
package archive;

import java.io.IOException;

public class ContentItem {

    public ContentItem(String aName, DescribedInputStream aStream,
            String aSourcePath) throws IOException {
        this.source = null;
        reset(aName, aStream, aSourcePath);
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the text after the last dot of the path, so "dir/a.txt" gives "txt"; with no path,
     * no dot, or a trailing dot it falls back to the source's label.
     */
    public String getBaseName() {

        if (path == null) {
            return getSource().getLabel();
        }

        int slash = path.lastIndexOf('.');
        if (slash == -1) {
            return getSource().getLabel();
        }
        String base = path.substring(slash + 1);
        if (base.length() == 0) {
            return getSource().getLabel();
        }
        return base;
    }

    public long getLength() {
        return source.remaining();
    }

    public DescribedInputStream getSource() {
        return source;
    }

    public String getPath() {
        return path;
    }

    public void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
    }

    public void rewind() throws IOException {
        if (source == null) {
            return;
        }
        if (source.isRandomAccess()) {
            source.seek(0L);
        }
    }

    /**
     * True when the remaining count now differs from the one recorded at the last reset; without a
     * source it is false.
     */
    public boolean isModified() {
        if (source == null) {
            return false;
        }
        long curr = source.remaining();
        if (curr != this.cachedLength) {
            return true;
        }
        return false;
    }

    protected void reset(String aName, DescribedInputStream aStream,
            String aSourcePath) throws IOException {

        // The previous stream is closed before being replaced, so an item holds at most one open
        // stream.
        if (this.source != null) {
            source.close();
        }
        this.name = aName;
        this.path = aSourcePath;
        this.source = aStream;
        if (source != null) {
            this.cachedLength = source.remaining();
        }
        else {
            // A null stream counts as zero length.
            this.cachedLength = 0;
        }
    }

    public String getType() {
        return type;
    }

    private String name;
    private String path;
    private String type = null;

    private DescribedInputStream source = null;
    private long cachedLength;
}
