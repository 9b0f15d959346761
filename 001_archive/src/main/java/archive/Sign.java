/*
 * Returns 1, 0 or -1 for a positive, zero or negative long value.
 */
package archive;

public class Sign {
    public static int signum(long value) {
        if (value > 0) {
            return 1;
        }
        if (value == 0) {
            return 0;
        }
        return -1;
    }
}
