/*
 * Holds the description of one archive entry as a mutable bean: name, type, path, size,
 * modification time, offset, content and options. MatchResolver.call fills the first five from a
 * FileInfo before resolving the entry.
 */
package archive;

public class ArchiveItem {

    private String name = null;
    private String type = null;
    private String path = null;
    /**
     * Size, modification time and offset start at -1 to mark them as unset; MatchResolver.call
     * sets size and time but leaves offset at -1.
     */
    private long size = -1;
    private long modified = -1;
    private long offset = -1;
    private Advancer content = null;
    private ArchiveOptions options = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modMilli) {
        this.modified = modMilli;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public Advancer getContent() {
        return content;
    }

    public void setContent(Advancer content) {
        this.content = content;
    }

    public ArchiveOptions getOptions() {
        return options;
    }

    public void setOptions(ArchiveOptions options) {
        this.options = options;
    }
}
