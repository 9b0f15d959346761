package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base for rules that decide whether a file or archive entry matches. A new rule is enabled and
 * unflagged, and has no limit, children, metadata, handler or options.
 */
public abstract class FileMatcher {

    private String name;
    private String description;
    private String prefix;
    private boolean enabled;
    private Boolean flag;
    private int limit;
    private List children;
    private ArchiveOptions options;
    private ConstructMetadata metadata;
    private NamedValues handler;
    private String category;
    private String mimeType;
    private String reference;
    private boolean archive;
    private int archiveMethod;
    private Overrides overrides;

    public FileMatcher(String name) {
        this.name = name;
        this.description = null;
        this.prefix = null;
        this.enabled = true;
        this.flag = false;
        this.limit = -1;
        this.children = null;
        this.metadata = null;
        this.handler = null;
        this.options = null;
        this.category = null;
        this.mimeType = null;
        this.reference = null;
        this.archive = false;
        this.archiveMethod = 0;
        this.overrides = null;
    }

    /**
     * Return the rule's name.
     */
    public String getName2() {
        return this.name;
    }

    /**
     * Same as getName2, under the name the compiler uses.
     */
    public String name() {
        return this.getName2();
    }

    /**
     * Return the rule's name, or "&lt;unnamed&gt;" if it has none.
     */
    public String getDisplayName() {
        if (this.getName2() == null) {
            return "<unnamed>";
        }
        return this.getName2();
    }

    /**
     * Set the rule's name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A flag set explicitly to false still counts as present; only null means absent.
     */
    public boolean hasFlag() {
        if (this.flag == null) {
            return false;
        }
        return true;
    }

    public boolean getFlag() {
        if (this.flag == null) {
            return false;
        }
        return this.flag.booleanValue();
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public ConstructMetadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(ConstructMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Any negative limit means "no limit"; getLimit then reports 0 rather than the negative value.
     */
    public boolean hasLimit() {
        if (this.limit <= -1) {
            return false;
        }
        return true;
    }

    public int getLimit() {
        if (this.limit < 0) {
            return 0;
        }
        return this.limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NamedValues getHandler() {
        return handler;
    }

    public void setHandler(NamedValues handler) {
        this.handler = handler;
    }

    public ArchiveOptions getOptions() {
        return options;
    }

    public void setOptions(ArchiveOptions options) {
        this.options = options;
    }

    /**
     * The category given to the metadata of each file the rule compiles.
     */
    public String category() {
        return this.category;
    }

    /**
     * The MIME type given to a file compiled on its own.
     */
    public String mimeType() {
        return this.mimeType;
    }

    /**
     * The reference given to compiled metadata that has none yet.
     */
    public String reference() {
        return this.reference;
    }

    /**
     * True if the rule packages what it matches into an archive, written with archiveMethod.
     */
    public boolean isArchive() {
        return this.archive;
    }

    public int archiveMethod() {
        return this.archiveMethod;
    }

    /**
     * Makes the rule package what it matches into one archive, compressed at the given level (0
     * stores the data).
     */
    public void setCompression(int level) {
        this.archive = true;
        this.archiveMethod = level;
    }

    /**
     * Values that replace the times and attributes taken from the files; null if none.
     */
    public Overrides overrides() {
        return this.overrides;
    }

    /**
     * A rule with no children matches every readable file. Otherwise the file is wrapped as a
     * single-entry source and the first matching child wins.
     */
    public boolean matchesFile(FileSystemCompiler task, File file) throws IOException {

        // ignore unreadable files
        if (!file.canRead()) {
            return false;
        }

        // match everything if there are no children
        if (this.children == null) {
            return true;
        }

        // match if any child matches
        SingleFileSource f = new SingleFileSource(file);
        for (int i = 0; i < this.children.size(); i++) {
            FileMatcher matcher = (FileMatcher) this.children.get(i);
            if (matcher.matchesEntry(task, f) == true) {
                return true;
            }
        }

        // we had children, but none matched
        return false;
    }

    /**
     * Same as matchesFile, under the name the compiler uses.
     */
    public boolean accepts(FileSystemCompiler task, File file) throws IOException {
        return this.matchesFile(task, file);
    }

    public abstract boolean matchesEntry(FileSystemCompiler task,
            FileCursor cursor) throws IOException;

    /**
     * Returns true without compiling when the rule is not flagged. The cursor has already advanced
     * by then, so a skipped file is still consumed.
     */
    public boolean process(FileSystemCompiler task, FileCursor cursor,
            MatchResolver resolver, boolean exact, boolean isVerbose)
            throws ConstructMetadata.ConstructMetadataException,
            FileSystemCompiler.ExTerminated, IOException {

        File file = cursor.next();

        // have we been flagged?
        if (this.getFlag() == false) {
            return true;
        }

        // apply metadata construction before compiling the file
        applyMetadata(cursor, file);

        // Metadata is applied first so it is in place when the file is compiled.
        boolean result = task.processEntry(this, file.getAbsolutePath(), file,
                resolver, exact, isVerbose);

        return result;
    }

    /**
     * As process above, for a FileVisitor: the compiler hands the file to the visitor through
     * processEntry.
     */
    public boolean process(FileSystemCompiler task, FileCursor cursor,
            FileVisitor visitor, boolean exact, boolean isVerbose)
            throws ConstructMetadata.ConstructMetadataException,
            FileSystemCompiler.ExTerminated {

        File file = cursor.next();

        if (this.getFlag() == false) {
            return true;
        }

        applyMetadata(cursor, file);

        return task.processEntry(this, file.getAbsolutePath(), file,
                visitor, exact, isVerbose);
    }

    private void applyMetadata(FileCursor cursor, File file)
            throws ConstructMetadata.ConstructMetadataException {
        if (this.getMetadata() != null) {
            // Any failure while building metadata, including errors, is wrapped with the file so
            // the caller can report which file failed.
            try {
                this.getMetadata().apply(cursor, file);
            } catch (Throwable t) {
                throw new ConstructMetadata.ConstructMetadataException(file, t);
            }
        }
    }

    /**
     * Times and attributes a rule sets on compiled files in place of the files' own; a null time
     * or attribute list leaves the file's value.
     */
    public interface Overrides {
        public Long modifiedTime();

        public Long createdTime();

        public List attributes();
    }
}
