/*
 * Orders File objects by their plain names with String.compareTo, so the order is case-sensitive
 * and ignores parent directories. FileSearchTask uses it to sort its results.
 */
package archive;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {

    final FileSearchTask owner;

    FileNameComparator(FileSearchTask owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object a, Object b) {
        File fa = (File) a;
        File fb = (File) b;
        return compareNames(fa, fb);
    }

    public int compareNames(File fa, File fb) {
        return fa.getName().compareTo(fb.getName());
    }
}
