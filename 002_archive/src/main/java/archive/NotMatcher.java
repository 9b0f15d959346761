/*
 * Inverts another matcher's verdict for matchesEntry while passing processing straight through to
 * that same inner matcher. Only the match test is negated: process runs the inner matcher
 * unchanged, and the base class receives a null name.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.IOException;

public class NotMatcher extends FileMatcher {

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) throws IOException {
        if (inner.matchesEntry(comp, entries)) {
            return false;
        }
        return true;
    }

    public boolean process(FileSystemCompiler comp, FileCursor entries, MatchResolver resolver, boolean walkDirs, boolean followLinks) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, IOException {
        return inner.process(comp, entries, resolver, walkDirs, followLinks);
    }

    public NotMatcher(FileMatcher inner) {
        super(null);

        this.inner = inner;
    }

    private FileMatcher inner;
}
