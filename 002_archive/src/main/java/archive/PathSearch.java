/*
 * Search that matches files by their path relative to the primary file's folder. scan first fixes
 * the base path, then walks folders through AbstractFileSearch. matches2 strips the base from each
 * candidate's absolute path and compares the rest with a precompiled regex or, in plain mode, by
 * string equality, case insensitive unless requested.
 */
package archive;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class PathSearch extends AbstractFileSearch
{

    private String pattern;     // pattern to match to files
    private boolean useRegex;   // ismatching done to a regex pattern
    private String basePath;    // path to remove
    Pattern compiledPattern = null; // compiled regex pattern
    private boolean caseSensitive;  // case sensitive 

    public PathSearch(String regex, boolean useRegex, boolean caseSensitive, int maxDepth, boolean verbose) {
        super(verbose);
        this.setMaxDepth(maxDepth); // maximum recursion depth
        this.pattern = regex; // pattern to match with
        this.useRegex = useRegex; // use a regex pattern
        this.caseSensitive = caseSensitive; //  is case sensitive
        basePath = null;
        // if using regex compile a match function 
        if (this.useRegex) {
            if (!this.caseSensitive) {
                this.compiledPattern = Pattern.compile(pattern,
                        Pattern.CASE_INSENSITIVE);
            } else {
                this.compiledPattern = Pattern.compile(pattern);
            }
        }
    }

    @Override
    public List scan(File primary, File search){
        if( primary.isDirectory())
        {
            basePath = primary.getAbsolutePath();
        } else {
            // For a file, the base is its parent path: the separator plus the name are cut from
            // its absolute path.
            basePath = primary.getAbsolutePath().replace( File.separatorChar+primary.getName(), "");
        }
        
        clearResults();
        searchDirectory(primary, search);
        return getResults();
    }

    @Override
    public boolean matches2(File file, File search) {
        if (file != null) {
            // matches2 depends on scan having set basePath. The relative path keeps its leading
            // separator: with '/' as separator and base /data/run1, /data/run1/meta/img.xml
            // becomes /meta/img.xml, so patterns must start with a separator.
            String relativePath = file.getAbsolutePath().replace(basePath, "");
            if (useRegex) {
                if( isVerbose())
                {
                    log("\t\tComparing: '"+relativePath+"' to '"+this.compiledPattern+"'"+((caseSensitive)?"(Case Sensitive)":""));
                }
                // Regex mode needs the whole relative path to match.
                return this.compiledPattern.matcher(relativePath).matches();
            } else {
                if( isVerbose())
                {
                    log("\t\tComparing: '"+relativePath+"' to '"+this.pattern+"'"+((caseSensitive)?"(Case Sensitive)":""));
                }
                if (caseSensitive) {
                    return pattern.equals(relativePath);
                } else {
                    return pattern.equalsIgnoreCase(relativePath);
                }
            }
        }
        return false;

    }
}
