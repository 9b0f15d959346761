/*
 * Returns 1, 0 or -1 for a positive, zero or negative long.
 */
package archive;

public class SignUtils {
	public static int signum(long i) {
		if (i > 0)
			return 1;
		
		if (i == 0)
			return 0;
		
		return -1;
	}
}
