/*
 * Cursor over files: next takes the current file, and fileAt peeks ahead by an offset without
 * taking it.
 */
package archive;

import java.io.File;

public abstract interface FileSource {
  public abstract boolean hasNext();

  public abstract File fileAt(int index);

  public abstract File next();

  public abstract Object clone()
    throws CloneNotSupportedException;
}
