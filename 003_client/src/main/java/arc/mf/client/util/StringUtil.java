package arc.mf.client.util;

/**
 * String helpers that accept null.
 */
public class StringUtil {

	public static boolean equals(String a, String b) {
		return ObjectUtil.equals(a, b);
	}

	/**
	 * A null part is written as "null", as string concatenation does.
	 */
	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		// An empty array gives "", and a null separator is appended as "null".
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

}
