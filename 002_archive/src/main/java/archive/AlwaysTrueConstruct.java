package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * Used to fill the void.
 */
public class AlwaysTrueConstruct extends FileMatcher {

    /**
     * The name of this construct. Can be null.
     */
    public AlwaysTrueConstruct(String name) {
        super(name);
    }


    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor files) {
        // The cursor is never read, so even an empty cursor matches.
        return true;
    }


}//end AlwaysTrueContsruct
