/*
 * Matches a directory that contains a child with the given name, and can require that child to be
 * a regular file or a directory.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class FileExistsConstruct extends MetadataFileRule {
    private int     kind;
    private String  childName;


    public FileExistsConstruct(String name, int kind, String childName) {
        super(name);
        this.kind      = kind;
        this.childName = childName;
    }


    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor        files) {
        File f = files.peekAt(0);
        // Non-directories never match, because the child name is resolved inside the entry.
        if (!f.isDirectory())
            return false;

        f = new File(f, childName);
        if (!f.exists())
            return false;

        // Kind 1 requires a regular file and kind 2 a directory; any other kind accepts whatever
        // exists under that name.
        switch (kind) {
            case 1: //files only
                if (f.isFile())
                    return true;
                break;

            case 2: //directories only
                if (f.isDirectory())
                    return true;
                break;

            default:
                return true;
        }//end switch

        return false;
    }
}//end FileExistsConstruct
