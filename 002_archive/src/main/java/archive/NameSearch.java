package archive;

import java.io.File;

public class NameSearch extends AbstractFileSearch {

    private String name; // name to  search for
    private boolean caseSensitive; // is the serach case sensitive 

    /**
     * maxDepth 0 limits the search to the given folder.
     */
    public NameSearch(String name, boolean caseSensitive, int maxDepth, boolean verbose) {
        super(verbose);
        this.setMaxDepth(maxDepth); // how many levels of recursion are done
        this.name = name; // name to match with
        this.caseSensitive = caseSensitive; //  is case sensitive
    }

    @Override
    public boolean matches2(File file, File search) {
        if (file != null) {
            // if case sensitive compare name exactly
            if (caseSensitive) {
                return file.getName().equals(name);
            } else { // if not case sensitive compare lower case values
                // Lower-casing name has no effect with equalsIgnoreCase; the compare ignores case
                // either way.
                return file.getName().equalsIgnoreCase(name.toLowerCase());
            }
        }
        return false;
    }

    
}
