/*
 * Matches an entry only when the cursor's first file, peekAt(0), is a regular file; directories
 * and missing paths are rejected.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class FileMatcher2 extends FileMatcher {

    public FileMatcher2(String name) {
        super(name);
    }

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) {
        if (entries.peekAt(0).isFile()) {
            return true;
        } else {
            return false;
        }
    }
}
