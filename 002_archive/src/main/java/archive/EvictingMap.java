/*
 * A LinkedHashMap that, once a put takes it past maxEntries, removes its eldest entry after
 * passing that entry and the backing cache to LRUCache.notifyListeners.
 */
package archive;

import arc.utils.LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvictingMap extends LinkedHashMap {
	private int maxEntries;
	LRUCache backingCache;

	public EvictingMap(LRUCache backingCache, int maxEntries) {
		this.backingCache = backingCache;
		this.maxEntries = maxEntries;
	}
	
	protected boolean removeEldestEntry(Map.Entry eldest) {
		if (size() > maxEntries) {
			LRUCache.notifyListeners(backingCache, eldest.getKey(), eldest.getValue());
			return true;
		}
		
		return false;
	}
}
