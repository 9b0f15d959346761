/*
 * Null-safe equality: two nulls are equal, one null is not, and otherwise the first object's
 * equals decides.
 */
package archive;

public class ObjectUtils {
    public static boolean equal(Object o, Object o2) {
        if (o == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        } else if (o2 == null) {
            return false;
        } else {
            return o.equals(o2);
        }
    }
}
