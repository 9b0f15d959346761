/*
 * Cursor over a list of File objects with a forward position: next consumes the entry at the
 * position, and peekAt looks ahead without moving it. Visit tracking does nothing, so every file
 * counts as unvisited.
 */
package archive;

import java.io.File;
import java.util.List;

public class FileListCursor implements FileCursor, Cloneable {

    private int     position = 0;
    private List    files;


    public FileListCursor(List l) {
        files = l;
    }

    public boolean   hasRemaining() {
        // A null list behaves as an empty one for hasRemaining, next and peekAt.
        if (files == null)
            return false;
        else {
            if (position >= files.size())
                return false;
            else
                return true;
        }
    }

    /**
     * @return Returns null if there are no more files
     */
    public File   next() {
        if (files == null)
            return null;
        else {
            if (position >= files.size())
                return null;

            File f = (File) files.get(position);
            position++;
            return f;
        }
    }

    public File   peekAt(int index) {
        if (files == null)
            return null;
        else {
            // peekAt(0) returns the same file that next would return; at position 2 in a list of 3
            // files, peekAt(1) gives null.
            if ((position + index) >= files.size())
                return null;

            return (File) files.get(position + index);
        }
    }

    public void   markVisited(File f) {
        //pretty trivial
    }

    public boolean isVisited(File f) {
        return false;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }




}//end FileListCursor
