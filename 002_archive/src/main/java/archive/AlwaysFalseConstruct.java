/*
 * Matches an entry only when the file at the head of the cursor, peekAt(0), is a directory;
 * regular files and other entries fail.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class AlwaysFalseConstruct extends MetadataFileRule {

    public AlwaysFalseConstruct(String name) {
        super(name);
    }

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) {
        if (entries.peekAt(0).isDirectory()) {
            return true;
        } else {
            return false;
        }
    }
}
