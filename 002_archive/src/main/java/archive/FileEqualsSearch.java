/*
 * Search whose scan returns a list holding only the primary file, without listing any folder;
 * matches2 reduces to File.equals.
 */
package archive;

import java.io.File;
import java.util.List;

public class FileEqualsSearch extends AbstractFileSearch{

    public FileEqualsSearch(boolean verbose) {
        this( 0, verbose );
    }
    
    public FileEqualsSearch(int maxDepth, boolean verbose) {
        super( verbose);
        // Depth is fixed at 0 whatever maxDepth is given.
        this.setMaxDepth(0); // no recursion
    }
    
    @Override
    public List scan(File primary, File search){
        clearResults();
        addResult(primary);
        return getResults();
    }
    
    @Override
    public boolean matches2(File file, File search) {
        if (file != null) {
            return file.equals( search);
        }
        return false;
    }
    
   
}
