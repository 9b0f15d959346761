/*
 * Equality checks where two nulls are equal, one null is unequal, and otherwise equals decides.
 */
package archive;

public class ObjectUtils {
	public static boolean equalsNullSafe(Object a, Object b) {
		if (a == null)
			if (b == null)
				return true;
			else
				return false;

		else if (b == null)
			return false;

		return a.equals(b);
	}

	/**
	 * Same as equalsNullSafe.
	 */
	public static boolean equal(Object o, Object o2) {
		return equalsNullSafe(o, o2);
	}
}
