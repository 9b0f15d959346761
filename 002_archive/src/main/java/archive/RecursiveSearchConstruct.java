/*
 * Matches a directory when the wrapped matcher accepts a DirectoryCursor over that directory at
 * some position during the walk.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;

public class RecursiveSearchConstruct extends MetadataFileRule {

    private FileMatcher   construct;


    public RecursiveSearchConstruct(String name, FileMatcher construct) {
        super(name);
        this.construct = construct;
    }



    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor        files)
                                throws IOException {

        //check arguments
        File f = files.peekAt(0);
        // Entries that are not directories never match.
        if (!f.isDirectory())
            return false;

        //search the directory contents
        DirectoryCursor dc = new DirectoryCursor(f);
        while (dc.hasRemaining()) {
            // The wrapped matcher gets the cursor before next is called; the loop ends at the
            // first acceptance or when the cursor reports nothing remaining.
            if (construct.matchesEntry(parser, dc))
                return true;

            dc.next();
        }

        return false;
    }



}//end RecursiveSearchConstruct
