/*
 * Implements Map by forwarding each call to an LruMap built with this cache and the size limit.
 * keySet and entrySet return new set copies, so adding or removing through them leaves the map
 * unchanged, while values returns whatever the LruMap gives. notifyCache is a static hook that
 * forwards a key and value to this cache's removal listeners.
 */
package arc.utils;

import archive.LruMap;
import archive.RemovalListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A map that delegates its storage to an {@link LruMap}. The key set and entry set are
 * returned as copies.
 */
public class LRUCache implements Map
{
	public LRUCache(int maxSize)
	{
		// Passing this hands the LruMap a reference back to the cache, alongside the unchanged
		// size limit.
		map = new LruMap(this, maxSize);
	}

	public String toString()
	{
		return map.toString();
	}

	public void clear()
	{
		map.clear();
	}

	public boolean containsKey(Object obj)
	{
		return map.containsKey(obj);
	}

	public boolean containsValue(Object obj)
	{
		return map.containsValue(obj);
	}

	public Set entrySet()
	{
		return new HashSet(map.entrySet());
	}

	public Object get(Object obj)
	{
		return map.get(obj);
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	public Set keySet()
	{
		// A LinkedHashSet keeps the copy in the LruMap's iteration order, unlike the HashSet copy
		// made for entrySet.
		return new LinkedHashSet(map.keySet());
	}

	public Object put(Object key, Object value)
	{
		return map.put(key, value);
	}

	public void putAll(Map t)
	{
		map.putAll(t);
	}

	public Object remove(Object obj)
	{
		return map.remove(obj);
	}

	public int size()
	{
		return map.size();
	}

	public Collection values()
	{
		return map.values();
	}

////////////////////////////////////////////////////////////////////////
//
// internal bits - listener support
//
////////////////////////////////////////////////////////////////////////

	private void notifyListeners(Object key, Object value)
	{
		// Checking the count first means the listeners Vector is not touched while the count is 0.
		if (listenerCount == 0)
		{
			return;
		}

		// Listeners are called in Vector order, each with the removed key and value.
		for (int i = 0; i < listeners.size(); i++)
		{
			((RemovalListener) listeners.get(i)).onEntryRemoved(key, value);
		}
	}

	public static void notifyCache(LRUCache self, Object key, Object val)
	{
		self.notifyListeners(key, val);
	}

////////////////////////////////////////////////////////////////////////
//
// internal state
//
////////////////////////////////////////////////////////////////////////

	private LruMap map;
	private int listenerCount;
	private Vector listeners;
	public static Map registry = new HashMap();
}
