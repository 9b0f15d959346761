/*
 * Declares a store that accepts or rejects XmlElements, saves them against files, and lists
 * pending entries.
 */
package archive;

import java.io.File;

/**
 * Stores XmlElements.
 */
public interface ElementStore {

    public boolean accepts(XmlElement element);

    public void    store(XmlElement element, File file);

    public java.util.List  listPending();

    public boolean isEmpty();
}
