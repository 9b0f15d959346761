/*
 * Returns a new zero-length stream on each call, whatever names are given.
 */
package archive;

import java.io.InputStream;

public class EmptyStreamProvider implements StreamResolver {
    public static final EmptyStreamProvider INSTANCE =
        new EmptyStreamProvider();
    
    public InputStream openStream (String name1, String name2) {
        return new SizedInputStream(0L);
    }
}
