/*
 * Parses, validates, formats and describes boolean values. parse returns Boolean objects unchanged
 * and reads everything else through parseBoolean, which is more lenient than accepts: accepts
 * matches only the listed words, ignoring case, while parseBoolean maps any other text to false
 * instead of rejecting it.
 */
package archive;

/**
 * Stores a boolean value.
 * Accepts the words in TRUE_VALUES and FALSE_VALUES.
 *
 */

public class BooleanType extends ValueType {

    public int typeCode() {
        return 2;
    }

    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "boolean";
    }

    public Object parse(Object value) {
        if (value instanceof Boolean) return value;
        // A null value throws NullPointerException here, because toString is called before
        // parseBoolean can apply its null default.
        return new Boolean(parseBoolean(value.toString()));
    }

    public static boolean parseBoolean(String value) {
        return parseBoolean(value, false);
    }

    public static boolean parseBoolean(String value, boolean nullValue) {
        if ( value == null ) return nullValue;
        if ( value.equals("1") || value.equalsIgnoreCase("yes") ) return true;
        // Boolean.valueOf is true only for "true" in any case. So "YES" gives true through the
        // line above, "TRUE" gives true here, and "no", "0" or "Y" all give false.
        return Boolean.valueOf(value);
    }

    public static String formatBoolean(boolean value) {
        return ((value) ? "true" : "false");
    }

    public String format2(Object b) {
        // Strings pass through unformatted; any other non-Boolean value fails the cast with
        // ClassCastException.
        if (b instanceof String) return (String)b;
        return formatBoolean(((Boolean)b).booleanValue());
    }

    public boolean accepts(String value) {
        // equalsIgnoreCase returns false for null, so accepts(null) is false.
        for (int i=0; i<trueWords.length; i++)
            if (trueWords[i].equalsIgnoreCase(value)) return true;
        for (int i=0; i<falseWords.length; i++)
            if (falseWords[i].equalsIgnoreCase(value)) return true;
        return false;
    }

    public String describe() {
        String result = "Boolean value where true is one of [";
        for (int i=0; i<trueWords.length; i++) {
            if (i>0) result+=",";
            result += trueWords[i];
        }
        result += "] and false is one of [";
        for (int i=0; i<falseWords.length; i++) {
            if (i>0) result+=",";
            result += falseWords[i];
        }
        result += "]";
        return result;
    }

    public Class getValueClass() {
        return Boolean.class;
    }

    public static final String[] TRUE_VALUES = new String[] {"yes", "true", "1"};
    public static final String[] FALSE_VALUES = new String[] {"no", "0", "false"};

    // declared after the value lists so the instance picks them up
    public static final BooleanType INSTANCE = new BooleanType();

    private String[] trueWords = TRUE_VALUES;
    private String[] falseWords = FALSE_VALUES;

}
