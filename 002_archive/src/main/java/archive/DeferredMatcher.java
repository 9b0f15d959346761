/*
 * Matcher that names another construct by expression, looks it up on first use and then forwards
 * both matching and processing to it. The lookup result is cached in compiled, so the
 * FileSystemCompiler passed on the first successful lookup decides the target for every later
 * call.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.IOException;

public class DeferredMatcher extends FileMatcher {

    public DeferredMatcher(String name, String expression) {
        super(name);

        this.expression = expression;
        compiled = null;
    }

    /**
     * Synchronized so that concurrent first calls do the lookup only once; a null from
     * findConstruct is not cached and is looked up again on the next call.
     */
    private synchronized FileMatcher compile(FileSystemCompiler fsc) {
        if (compiled == null) {
            compiled = fsc.findConstruct(expression);
        }

        return compiled;
    }

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) throws IOException {
        FileMatcher m = compile(comp);

        return m.matchesEntry(comp, entries);
    }

    /**
     * Processing goes to the same cached construct as matching, so both decisions come from one
     * target.
     */
    public boolean process(FileSystemCompiler comp, FileCursor entries, MatchResolver resolver, boolean walkDirs, boolean followLinks) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, IOException {
        FileMatcher m = compile(comp);

        return m.process(comp, entries, resolver, walkDirs, followLinks);
    }

    private String  expression;
    private FileMatcher compiled;
}
