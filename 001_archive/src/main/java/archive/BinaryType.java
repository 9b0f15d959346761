/*
 * Value type for URLs, reported with type code 15 and the name "url". accepts checks that a string
 * starts with a known scheme followed by a colon, and describe lists those schemes. parse hands
 * values back unchanged.
 */
package archive;

import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a type that holds a URL.
 */

public class BinaryType extends ValueType {
    public static final BinaryType INSTANCE = new BinaryType();
    private static final String[] SCHEMES = { "http", "https", "file", "dods",
            "doi" };

    private Collection allowedSchemes;

    @Override
    public String format2(Object value){
        return value.toString() ;
    }

    @Override
    public int typeCode() {
        return 15;
    }

    @Override
    public String getTypeName() {
        return urlName();
    }

    public static String urlName() {
        return "url";
    }

    @Override
    public boolean accepts(String s) {
        if (allowedSchemes == null) {
            for (String scheme : SCHEMES) {
                if (s.startsWith(scheme + ":")) {
                    return true;
                }
            }
            /*
             * Check for registered schemes
             */
            if (SchemeRegistry.startsWithScheme(s)) {
                return true;
            }
        } else {
            // A non-null allowed-scheme list takes the place of both the built-in and the
            // registered schemes.
            Iterator i = allowedSchemes.iterator();
            while (i.hasNext()) {
                if (s.startsWith(((String) (i.next())) + ":")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String describe() {
        String ans = "URL of the form [";
        Iterator i;

        // Entries are joined with ", " and wrapped in square brackets. With no allowed list, the
        // built-in schemes come first and the registered ones are appended after them.
        if (allowedSchemes == null) {
            boolean first = true;

            for (String scheme : SCHEMES) {
                if (first) {
                    first = false;
                } else {
                    ans += ", ";
                }
                ans += scheme + "<path>";
            }

            /*
             * Pick-up any registered schemes
             */
            i = SchemeRegistry.getSchemes().iterator();
            while (i.hasNext()) {
                ans += ", " + ((String) (i.next())) + ":<path>";
            }
        } else {
            boolean first = true;
            i = allowedSchemes.iterator();
            while (i.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    ans += ", ";
                }
                ans += ((String) (i.next())) + "<path>";
            }
        }
        return ans + "]";
    }

    @Override
    public Object parse(Object s) {
        return s;
    }

    @Override
    public Class getValueClass() {
        return null;
    }
}
