package archive;

import java.io.File;

public class ExtensionSearch extends AbstractFileSearch {

    private String extension; // extension string
    private boolean hasDot; // does the string in extension have a . in front
    private boolean caseSensitive; // is this a case sensitive match

    public ExtensionSearch(String extension, boolean hasDot, boolean caseSensitive, int maxDepth, boolean verbose) {
        super(verbose);
        this.setMaxDepth(maxDepth); // how many levels of recursion are done
        this.extension = extension; // expected extension
        this.hasDot = hasDot; // does the string in extension have a . in front
        this.caseSensitive = caseSensitive; // is this a case sensitive match
    }

    @Override
    public boolean matches2(File file, File search) {
        if (file != null) {
            // Expected name: base name of the search file plus the lower case extension.
            // A case sensitive compare therefore tells foo.tiff apart from foo.TIFF.
            String name = stripExtension(search.getName());
            // The extension is always lower-cased before the compare, so a case sensitive search
            // for TIFF matches only foo.tiff.
            String extensionLower = extension.toLowerCase();
            // With hasDot false a dot is added unless the extension already starts with one; e.g.
            // search "scan.dat" and "XML" give "scan.xml".
            if (!hasDot && !extensionLower.startsWith("."))
                extensionLower = "." + extensionLower;
            String newName = name + extensionLower;
            if (caseSensitive) {
                if (file.getName().equals(newName))
                    return true;
            } else {
                if (file.getName().equalsIgnoreCase(newName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null, and leaves names unchanged when the only dot is leading or there is
     * none, so ".hidden" stays ".hidden".
     */
    private String stripExtension(String s) {
        if (s == null)
            return null;

        int pos = s.lastIndexOf('.');

        if (pos <= 0)
            return s;

        return s.substring(0, pos);
    }

}
