/*
 * Combines child matchers into one test: matchesEntry requires every child to accept the cursor's
 * first file. Processing does not use the children at all. It switches the compiler into the
 * configured scope profile and hands the whole cursor back to the compiler's own compilation, so
 * matching and processing take separate paths.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class CompositeMatcher extends FileMatcher {

    public CompositeMatcher(String name, List matchers, String scope) {
        super(name);

        this.children2 = matchers;
        this.scope = scope;
    }

    public void add(FileMatcher m) {
        // Copies into a fresh Vector instead of appending in place, so a list passed to the
        // constructor is left as it was; a null list starts a new Vector of capacity one.
        Vector v = (this.children2 == null) ? new Vector(1) : new Vector(this.children2);
        v.add(m);
        this.children2 = v;
    }

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) throws IOException {
        File f = entries.peekAt(0);

        // children2 must be non-null here; with no children the loop never runs and the result is
        // true.
        for (int i = 0; i < children2.size(); ++i) {
            FileMatcher m = (FileMatcher) children2.get(i);

            // Each child gets a new SingleFileSource built from f rather than the caller's shared
            // cursor.
            if (!m.matchesEntry(comp, new SingleFileSource(f))) {
                return false;
            }
        }

        return true;
    }


    public boolean process(FileSystemCompiler compiler, FileCursor entries, MatchResolver resolver, boolean walkDirs, boolean followLinks) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, IOException {
        boolean ok = true;
        // enterProfile runs before compileFrom, and compileFrom's result becomes the processing
        // outcome; no child matcher takes part in this path.
        compiler.enterProfile(this.scope);

        ok = compiler.compileFrom(entries, resolver, walkDirs, followLinks, true);

        return ok;
    }

    /**
     * Held as a raw List; add replaces it with a Vector copy instead of mutating it.
     */
    private List children2;
    private String     scope;
}
