/*
 * Declares a scanner that lists files between two paths, with completion check and reset.
 */
package archive;

import java.io.File;

public interface FileScanner {

    public java.util.List scan(File From, File To);
    
    public boolean isComplete();
    
    public void reset();
}
