/*
 * Reports whether a path exists and lies under one of the base directories known to
 * DirectoryHolder; doWork stores this in a flag that awaitCompletion returns, and the flag is
 * false until doWork has run.
 */
package archive;

import java.io.File;

public class DeletableFileCheck extends ProbeTask {

    /*
     * Configuration
     */

    /** File or directory path name */
    private String path;

    /** Flag */
    private boolean deletable;

    public DeletableFileCheck(String path) {

        this.path = path;
        this.deletable = false;
    }

    /**
     * Returns the flag stored by doWork, or false if doWork has not run yet.
     */
    public boolean awaitCompletion() {

        return this.deletable;
    }

    @Override
    public String getDescription() {

        return "can-delete-file-or-directory: " + this.path;
    }

    @Override
    protected String doWork() {

        this.deletable = setResult(this.path);
        return null;
    }

    /** @return boolean is the path under the base directories? */
    private boolean setResult(String path) {

        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        if (DirectoryHolder.isUnderBaseDir(f)) {
            return true;
        }
        return false;
    }
}
