/*
 * Helpers that build lists from varargs without nulls and compare lists null-safely, size first,
 * then element by element.
 */
package archive;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * listOf("a", null, "b") gives [a, b]; a null array gives null.
     */
    public static List listOf(Object...array) {
		if (array == null)
			return null;
		
		List list = new ArrayList(array.length);
		
    	for (int ix = 0; ix < array.length; ix++) {
			if (array[ix] != null)
				list.add(array[ix]);		
		}

    	return list;
    }
    
	/**
	 * Returns true if both lists have the same size and values.
	 * This is the List equivalent to java.util.Arrays.equals.
	 */
	public static boolean equalLists(List a, List b) {
		if (a == null)
			if (b == null)
				return true;
			else
				return false;

		if (b == null)
			return false;
			
		if (!sameSize(a, b))
			return false;

		for (int ix = 0; ix < a.size(); ix++) {
			// Elements of a are compared with equals, so a must hold no nulls; b may.
			if (!a.get(ix).equals(b.get(ix)))
				return false;
		}

		return true;
	}

	public static boolean sameSize(List a, List b) {
		if (a == null)
			if (b == null)
				return true;
			else
				return false;

		if (b == null)
			return false;

		if (a.size() != b.size())
			return false;

		return true;
	}
}
