/*
 * Search that selects files whose bare name fully matches a regex, compiled once in the
 * constructor and case insensitive unless requested; folder traversal and depth come from
 * AbstractFileSearch.
 */
package archive;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameRegexSearch extends AbstractFileSearch
{

    Pattern pattern = null;
    boolean caseSensitive = false;

    public NameRegexSearch(String regex, boolean caseSensitive, int maxDepth, boolean verbose) {
        super(verbose);
        this.setMaxDepth(maxDepth);
        this.caseSensitive = caseSensitive;
        if (this.caseSensitive) {
            this.pattern = Pattern.compile(regex);
        } else {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }
    }

    @Override
    public boolean matches2(File file, File search) {
        if (file != null) {
            Matcher matcher = pattern.matcher(file.getName());
            if( isVerbose())
            {
                log("\t\tComparing: '"+file.getName()+"' to '"+this.pattern+"'"+((caseSensitive)?"(Case Sensitive)":""));
            }
            // The whole name must match, so "data\.xml" accepts "data.xml" but not "mydata.xml".
            return matcher.matches();
        }
        return false;
    }
}
