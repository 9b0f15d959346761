/*
 * Combines matchers with logical OR: the entry matches as soon as one listed matcher accepts the
 * same cursor, and the matchers are tried in list order.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.IOException;
import java.util.List;

public class AnyOfConstruct extends FileMatcher {
    private List constructs;


    public AnyOfConstruct(String name, List constructs) {
        super(name);
        this.constructs = constructs;
    }

    public boolean matchesEntry(FileSystemCompiler compiler,
                                FileCursor         files)
                                throws IOException {

        // Matchers after the first accepting one are skipped; an empty list yields false.
        for (int a=0; a < constructs.size(); ++a) {
            FileMatcher c = (FileMatcher) constructs.get(a);
            if (c.matchesEntry(compiler, files))
                return true;
        }

        return false;
    }


}//end AnyOfConstruct
