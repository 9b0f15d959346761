/*
 * List helpers that tolerate null. asList builds a list from varargs and drops null elements.
 * sameSize and equalLists compare two lists; two null lists are equal, and one null list is not.
 */
package archive;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    public static List asList(Object... values) {
        if (values == null) {
            return null;
        }
        // Example: asList("a", null, "b") gives [a, b]. A null array gives null, not an empty
        // list.
        List ret = new ArrayList(values.length);
        for (Object value : values) {
            if (value != null) {
                ret.add(value);
            }
        }
        return ret;
    }

    public static boolean sameSize(List a, List b) {
        if (a == null) {
            if (b == null) {
                return true;
            }
            return false;
        } else if (b == null) {
            return false;
        } else {
            if (a.size() != b.size()) {
                return false;
            }
            return true;
        }
    }

    public static boolean equalLists(List a, List b) {
        if (a == null) {
            if (b == null) {
                return true;
            }
            return false;
        } else if (b == null) {
            return false;
        } else {
            if (!sameSize(a, b)) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                // Elements are compared with the equals method of a's element, so a null element
                // in a makes this throw NullPointerException.
                if (!a.get(i).equals(b.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
