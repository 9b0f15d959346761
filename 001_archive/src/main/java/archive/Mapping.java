/*
 * Records source and target file pairs and returns the recorded entries.
 */
package archive;

import java.io.File;
import java.util.List;

public abstract interface Mapping {
    public abstract void put(File source, File target);

    public abstract List getEntries();
}
