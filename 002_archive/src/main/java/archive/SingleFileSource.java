/*
 * Cursor holding at most one file: peekAt(0) returns it, and next hands it out once, after which
 * the cursor is empty.
 */
package archive;

import java.io.File;

public class SingleFileSource implements FileCursor, Cloneable {

    private File file;


    public SingleFileSource(File f) {
        file = f;
    }

    public boolean hasRemaining() {
        if (file == null)
            return false;
        return true;
    }

    public File next() {
        if (file == null)
            return null;

        File result = file;
        file = null;
        return result;
    }

    public File peekAt(int index) {
        // Any index other than 0 yields null, so a matcher given this cursor can see only this
        // single file.
        if (index == 0)
            return file;
        return null;
    }

    public void markVisited(File f) {
        //pretty trivial
    }

    public boolean isVisited(File f) {
        return false;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}//end SingleFileSource
