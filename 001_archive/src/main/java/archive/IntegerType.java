package archive;

/**
 * Data type for 32-bit signed integer values.
 */
public class IntegerType extends ValueType {

    /**
     * Chosen from the type codes no other type uses.
     */
    public int typeCode() {
        return 6;
    }

    public String getTypeName() {
        return "integer";
    }

    public String describe() {
        return "A 32-bit signed integer in the range [" + Integer.MIN_VALUE + "," + Integer.MAX_VALUE + "]";
    }

    public boolean accepts(String value) {
        if ( value == null ) return false;
        try {
            parseInt(value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public Object parse(Object value) {
        // Integers pass through; anything else is parsed from its string form.
        if ( value instanceof Integer ) return value;
        return Integer.valueOf(parseInt(value.toString()));
    }

    public String format2(Object value) {
        // Strings pass through unformatted; anything else must be an Integer.
        if ( value instanceof String ) return (String)value;
        return String.valueOf(((Integer)value).intValue());
    }

    public Class getValueClass() {
        return Integer.class;
    }

    /**
     * Surrounding whitespace is ignored; null, non-integer or out-of-range text throws NumberFormatException.
     */
    public static int parseInt(String value) {
        if ( value == null ) throw new NumberFormatException("Null value cannot be converted to an integer.");
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Cannot convert \"" + value + "\" to integer");
        }
    }

}
