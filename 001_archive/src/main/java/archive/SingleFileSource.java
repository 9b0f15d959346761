/*
 * FileSource over exactly one file. next returns the file once and then null, after which hasNext
 * is false and fileAt(0) is null as well. A null file gives an empty source from the start.
 */
package archive;

import java.io.File;

public class SingleFileSource implements FileSource, Cloneable {
    private File file;

    public SingleFileSource(File file) {
        this.file = file;
    }

    @Override
    public boolean hasNext() {
        if (this.file == null) {
            return false;
        }
        return true;
    }

    @Override
    public File next() {
        if (this.file == null) {
            return null;
        }
        File f = this.file;
        this.file = null;
        return f;
    }

    @Override
    public File fileAt(int i) {
        if (i == 0) {
            return this.file;
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
