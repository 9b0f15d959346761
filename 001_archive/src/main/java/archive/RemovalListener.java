/*
 * A callback that receives two objects when an entry is removed.
 */
package archive;

public interface RemovalListener {
    void onEntryRemoved(Object obj, Object obj2);
}
