package archive;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides static methods to count the resources in use. Each
 * register() call optimally needs a matching unregister() call.
 * 
 */
public class ResourceTracker {
    /* Count of instances in use */
    private static int m_count = 0;

    /* Registry of objects */
    private static Map m_registry = new HashMap();

    /**
     * Called to mark an instance of an object allocated.
     * @param obj       object owner
     * @param reference held reference
     */
    public synchronized static void register(Object obj, Object reference) {
        // Only a count is kept; the object and reference are not recorded.
        m_count++;
    }

    /**
     * Called to mark an instance of a reference freed.
     * @param obj       object owner
     * @param reference held reference
     */
    public synchronized static void unregister(Object obj, Object reference) {
        // An unregister without a matching register can drive the count below zero.
        m_count--;
    }

}
