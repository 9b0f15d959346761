/*
 * Combines matchers with logical AND: an entry matches only when every matcher in the list accepts
 * the same cursor, and the matchers are tried in list order.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.IOException;
import java.util.List;

public class AllOfConstruct extends FileMatcher {
    private List constructs;


    public AllOfConstruct(String name, List constructs) {
        super(name);
        this.constructs = constructs;
    }

    public boolean matchesEntry(FileSystemCompiler compiler,
                                FileCursor         files)
                                throws IOException {

        // Stops at the first matcher that rejects, so later ones never run; an empty list yields
        // true.
        for (int a=0; a < constructs.size(); ++a) {
            FileMatcher c = (FileMatcher) constructs.get(a);
            if (!c.matchesEntry(compiler, files))
                return false;
        }

        return true;
    }


}//end AllOfConstruct
