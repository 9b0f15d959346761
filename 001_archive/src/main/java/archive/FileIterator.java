/*
 * Walks the entries of one directory in name order as a FileSource. position only moves forward
 * through the sorted array. fileAt looks ahead relative to position without moving it, while next
 * and hasNext skip indexes listed in visited. clone is the Object copy, so a clone shares the
 * files array and visited list with its original while keeping its own position.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileIterator
    implements FileSource, Cloneable {
    private int position = 0;
    private File[] files;
    private List visited;

    public FileIterator(File root) {
        // listFiles returns null when root is not a readable directory, so the constructor expects
        // a directory.
        this.files = root.listFiles();
        this.visited = new ArrayList();
        Arrays.sort(this.files, 0, this.files.length, new FileNameComparator(this));
    }

    @Override
    public File fileAt(int index) {
        // The index is an offset from the current position: after two calls to next, fileAt(0) is
        // the third entry.
        int pos = this.position + index;
        if (pos < this.files.length) {
            return this.files[pos];
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        int newPosition = this.position;
        for (int i = newPosition; i < this.files.length; i++) {
            if (!this.visited.contains(Integer.valueOf(i)))
                return true;
        }
        return false;
    }

    @Override
    public File next() {
        while (this.position < this.files.length) {
            File f = this.files[(this.position++)];
            if (!isVisited(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Visited is tracked by index, so a file counts as visited only if some slot holding an equal
     * File has its index in visited.
     */
    public boolean isVisited(File file) {
        for (int i = 0; i < this.files.length; i++) {
            if ((this.files[i].equals(file)) &&
                    (this.visited.contains(Integer.valueOf(i)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        return super.clone();
    }
}
