/*
 * Matches an entry when the end of its file name equals the single suffix fixed at construction,
 * ignoring case unless caseSensitive is set.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.util.List;
import java.util.Vector;

public class ExtensionConstruct extends FileMatcher {
    private boolean caseSensitive = false;
    private List    suffixes; //Vector<String>

    /**
     * @param doNotIncludeASeparator If false, a '.' is put before the suffix.
     */
    public ExtensionConstruct(String   name,
                              String   suffix,
                              final boolean doNotIncludeASeparator,
                              boolean  caseSensitive) {
        super(name);
        this.caseSensitive = caseSensitive;

        suffixes = new Vector(1);
        // With doNotIncludeASeparator false and suffix "txt", the stored suffix is ".txt", so
        // "notes.TXT" matches only when caseSensitive is false.
        suffixes.add((doNotIncludeASeparator ? "" : ".") + suffix);
    }



    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor         files) {

        String name = files.peekAt(0).getName();

        // For case-insensitive matching both the name and the suffix are lowercased, and the
        // suffix is lowered again on every call rather than once at construction.
        if (!caseSensitive)
            name = name.toLowerCase();

        for (int a=0; a < suffixes.size(); ++a) {
            String curSuffix = (String) suffixes.get(a);

            if (!caseSensitive)
                curSuffix = curSuffix.toLowerCase();

            if (name.endsWith(curSuffix))
                return true;
        }

        return false;
    }




}//end ExtensionConstruct
