/*
 * Describes the boolean value type: it parses images into Boolean objects, formats Booleans as
 * "true" or "false", checks whether a string is an accepted boolean spelling and describes those
 * spellings. The accepted spellings come from TRUE_VALUES and FALSE_VALUES, and INSTANCE is a
 * shared ready-made instance.
 */
package archive;

public class BooleanType extends ValueType {
    public BooleanType() {
        super();
    }

    @Override
    public int getTypeCode() {
        // Type code 2 identifies this type among ValueType subclasses; ConstantType uses 3.
        return 2;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "boolean";
    }

    @Override
    public Object parse(Object image) {
        if (image instanceof Boolean) {
            return image;
        } else {
            // Non-Boolean input is read through its toString image, so an Integer 1 parses as true
            // and unrecognised text such as "maybe" as false.
            return new Boolean(parseBoolean(image.toString()));
        }
    }

    public static boolean parseBoolean(String image) {
        return parseBoolean(image, false);
    }

    public static boolean parseBoolean(String image, boolean def) {
        if (image == null) {
            return def;
        }
        // Only "1" and "yes" (in any case) are handled here; everything else goes to
        // Boolean.valueOf, which is true only for "true" ignoring case, so "no", "0" and "on" all
        // give false.
        if (image.equals("1") || image.equalsIgnoreCase("yes")) {
            return true;
        } else {
            Boolean boolValue = Boolean.valueOf(image);
            return boolValue.booleanValue();
        }
    }

    public static String formatBoolean(boolean value) {
        return (value ? "true" : "false");
    }

    @Override
    public String format(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else {
            return formatBoolean(((Boolean) value).booleanValue());
        }
    }

    @Override
    public boolean isValidValue(String value) {
        // Matching ignores case, so "YES" and "False" are valid; a null value matches no spelling
        // and is invalid.
        for (int idx = 0; idx < m_trueStrings.length; idx++) {
            if (m_trueStrings[idx].equalsIgnoreCase(value)) {
                return true;
            }
        }
        for (int idx = 0; idx < m_falseStrings.length; idx++) {
            if (m_falseStrings[idx].equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String describe() {
        String result = "Boolean value where true is one of [";
        for (int idx = 0; idx < m_trueStrings.length; idx++) {
            if (idx > 0) {
                result = result + ",";
            }
            result = result + m_trueStrings[idx];
        }

        result = result +"] and false is one of [";
        for (int idx = 0; idx < m_falseStrings.length; idx++) {
            if (idx > 0) {
                result = result + ",";
            }
            result = result + m_falseStrings[idx];            
        }
        result = result + "]";
                
        return result;
    }

    @Override
    public Class getJavaType() {
        return Boolean.class;
    }
    public static final String[] TRUE_VALUES = { "yes", "true", "1" };
    public static final String[] FALSE_VALUES = { "no", "0", "false" };
    private String[] m_trueStrings = TRUE_VALUES;
    private String[] m_falseStrings = FALSE_VALUES;
    /**
     * Declared after the static arrays, so they are already set when this instance's fields take
     * them.
     */
    public static final BooleanType INSTANCE = new BooleanType();
}
