package archive;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the transforms used to write and read
 * the various data-items that make up the archive.
 *
 */

public class TransformRegistry {

    public static synchronized void initialize(int compressionLevel) {
        if ( transforms != null ) return;
        // The map is assigned before the built-in types are registered, so the initialize call
        // inside register returns at once instead of recursing.
        transforms = new HashMap();
        register( NoopFilter.STORE );
        register( new DeflateFactory( compressionLevel ) );
    }

    public static void register(TransformType type) {
        // Only the first initialize takes effect, so later explicit levels are ignored.
        initialize(6);
        transforms.put(type.typeId(), type);
    }

    public static Transform create(int transformId, ItemSink sink) {
        initialize(6);
        TransformType type = (TransformType)transforms.get(transformId);
        if ( type == null ) throw new AssertionError("Transform type not found: "+transformId);
        // Lookup by id always yields the reverse transform.
        return type.createReverseTransform(sink);
    }

    private static Map transforms = null;

}
