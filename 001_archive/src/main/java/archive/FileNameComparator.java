/*
 * Orders File objects by name using String.compareTo, so the order is case-sensitive and "B.txt"
 * sorts before "a.txt". The owner is null when the comparator is built from a search task.
 */
package archive;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {
  FileNameComparator(FileIterator fileIterator) {
    this.owner = fileIterator;
  }

  FileNameComparator(FileSearchTask searchTask) {
    this((FileIterator) null);
  }

  public int compareNames(File f1, File f2) {
    return f1.getName().compareTo(f2.getName());
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareNames((File)o1, (File)o2);
  }
 
   final FileIterator owner;
}
