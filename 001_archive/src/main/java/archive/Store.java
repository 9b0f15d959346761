/*
 * Collection of XML elements, each stored with a file, with membership, listing and emptiness
 * checks.
 */
package archive;

import java.io.File;
import java.util.List;

public abstract interface Store
{
  public abstract boolean contains(XmlElement element);

  public abstract void put(XmlElement element, File file);

  public abstract List getEntries();

  public abstract boolean isEmpty();
}
