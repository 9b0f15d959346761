/*
 * Content item with no name or path whose source is a SizedInputStream of the given size.
 */
package archive;

import java.io.IOException;

public class SizedContentItem extends ContentItem {

    public SizedContentItem(long aSize) throws IOException {
        super(null, new SizedInputStream(aSize), null);
    }
}
