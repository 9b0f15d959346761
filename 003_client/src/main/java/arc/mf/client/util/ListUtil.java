package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {
	
	/**
	 * A null varargs array yields null. Otherwise the elements go into a new modifiable list.
	 */
	public static <T> List<T> list(T... ts) {
		if (ts == null)
			return null;
		List<T> tss = new ArrayList<T>(ts.length);
		for (T t : ts) {
			tss.add(t);
		}
		return tss;
	}

	/**
	 * Tell if two lists are equal.
	 * 
	 * @param  a List or <code>null</code>.
	 * @param  b List or <code>null</code>.
	 * @return true if lists contain items in the same order.
	 */
	public static <T> boolean equals(List<T> a, List<T> b) {

		if (a == null) { // a is null.
			if (b == null)
				return true;
			else {
				return false;
			}
		} else if (b == null) { // a is not null. b is null.
			return false;
		} else { // neither is null.
			if (a.size() != b.size())
				return false;
			else {
				for (int i = 0; i < a.size(); i++) {
					if (!ObjectUtil.equals(a.get(i), b.get(i)))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Move the item at index from in a list to index to.
	 */
	public static <T> void move(List<T> l, int from, int to) {
		T v = l.remove(from);
		if(to<=from) {
			l.add(to, v);
		} else {
			// Example: [a,b,c,d] with from 0 and to 3 gives [b,c,a,d]. From 3 to 1 gives
			// [a,d,b,c].
			l.add(to-1, v);
		}
	}

	/**
	 * Return a new list that is the (shallow) reverse of the input list (null input returns null).
	 * 
	 * @param l List to be reversed.
	 * 
	 * @return Reversed list.
	 */
	public static <T> List<T> reverse(List<T> l) {
		if (l == null)
			return null;
		List<T> ll = new ArrayList<T>(l);
		Collections.reverse(ll);
		return ll;
	}
	
	/**
	 * Add a value to a list (list gets created if null).
	 * 
	 * @param l List to get the value added to.
	 * @param v Value to add.
	 * @return New l with value added.
	 */
	public static <T> List<T> addTo(List<T> l, T v) {
		// Callers must use the returned list, since a null l yields a new one.
		if (l == null)
			l = new ArrayList<T>();
		
		l.add(v);
		return l;
	}
	
	/**
	 * Add all values of a list to a list (or create new one if null).
	 * 
	 * @param l List to get the values added to.
	 * @param v List of values to add.
	 * @return Input or new list with all values added.
	 */
	public static <T> List<T> addAllTo(List<T> l, List<T> v) {
		// A null v returns l unchanged, which may itself be null.
		if (v == null)
			return l;
		if (l == null)
			l = new ArrayList<T>();
		l.addAll(v);
		return l;
	}
	
	/**
	 * Does a given list have elements?
	 * 
	 * @param l List to test.
	 * 
	 * @return true (empty) or false (has items).
	 */
	public static <T> boolean isEmpty(List<T> l) {
		if (l == null || l.isEmpty())
			return true;
		return false;
	}

	/**
	 * Return a new list that is a shallow copy of the input (null input returns null).
	 * 
	 * @param l List to duplicate.
	 * 
	 * @return New list that is an (shallow) copy of the input.
	 */
	public static <T> List<T> duplicate(List<T> l) {
		if (l == null)
			return null;
		List<T> ll = new ArrayList<T>(l);
		return ll;
	}
}
