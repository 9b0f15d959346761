/*
 * A LinkedHashMap capped at maxSize. When an insertion pushes the size above the cap, the eldest
 * entry is removed and passed to LRUCache.notifyCache together with the owning cache.
 */
package archive;

import arc.utils.LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap {
    LRUCache lru;
    private int maxSize;

    /**
     * The superclass default constructor keeps insertion order, so the eldest entry is the
     * earliest inserted one.
     */
    public LruMap(LRUCache lru, int maxSize) {
        this.lru = lru;
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        if (size() <= this.maxSize) {
            return false;
        }
        LRUCache.notifyCache(this.lru, eldest.getKey(), eldest.getValue());
        return true;
    }
}
