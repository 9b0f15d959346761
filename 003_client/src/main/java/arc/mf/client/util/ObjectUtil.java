package arc.mf.client.util;

/**
 * Equality that accepts null on either side.
 */
public class ObjectUtil {

	public static boolean equals(Object a, Object b) {
		// Two nulls are equal, and otherwise a decides: equals(null, "") is false.
		return a == null ? b == null : a.equals(b);
	}

}
