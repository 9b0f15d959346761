package archive;

/**
 * Data type for 64-bit signed integer values.
 */
public class LongType extends ValueType {

    /**
     * Chosen from the type codes no other type uses.
     */
    public int typeCode() {
        return 9;
    }

    public String getTypeName() {
        return "long";
    }

    public String describe() {
        return "A 64-bit signed integer in the range [" + Long.MIN_VALUE + "," + Long.MAX_VALUE + "]";
    }

    public boolean accepts(String value) {
        if ( value == null ) return false;
        try {
            parseLong(value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public Object parse(Object value) {
        // Longs pass through; anything else is parsed from its string form.
        if ( value instanceof Long ) return value;
        return Long.valueOf(parseLong(value.toString()));
    }

    public String format2(Object value) {
        // Strings pass through unformatted; anything else must be a Long.
        if ( value instanceof String ) return (String)value;
        return String.valueOf(((Long)value).longValue());
    }

    public Class getValueClass() {
        return Long.class;
    }

    /**
     * Surrounding whitespace is ignored; null, non-integer or out-of-range text throws NumberFormatException.
     */
    public static long parseLong(String value) {
        if ( value == null ) throw new NumberFormatException("Null value cannot be converted to a long integer.");
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Cannot convert \"" + value + "\" to long integer");
        }
    }

}
