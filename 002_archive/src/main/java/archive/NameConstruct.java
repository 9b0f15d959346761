/*
 * Matches an entry whose file name equals a fixed name, exactly or ignoring case after
 * setIgnoreCase(true), and can limit matches to regular files or directories.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class NameConstruct extends FileMatcher {
    private String  name;
    private int     type;
    private boolean ignoreCase;


    public NameConstruct(String constructName, int type, String name) {
        super(constructName);
        this.type = type;
        this.name = name;
        this.ignoreCase = false;
    }


    public void setIgnoreCase(boolean b) {
        ignoreCase = b;
    }




    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor         files) {
        File    f    = files.peekAt(0);
        // Only the last path element is compared, so a stored name that contains a directory part
        // never matches.
        String  name = f.getName();

        if (ignoreCase) {
            if (!this.name.equalsIgnoreCase(name))
                return false;
        }
        else {
            if (!this.name.equals(name))
                return false;
        }


        // Type 1 accepts only regular files and type 2 only directories; any other type accepts
        // every entry whose name matched.
        switch (type) {
            case 1: //files only
                if (f.isFile())
                    return true;
                return false;

            case 2: //directories only
                if (f.isDirectory())
                    return true;
                return false;
        }//end switch

        return true;
    }




}//end NameConstruct
