package archive;

import arc.dtype.HierarchicalId;
import arc.dtype.XmlDocType;

import java.text.ParseException;

/**
 * Base for value types. Two types are compatible when their names match, ignoring case.
 */
public abstract class ValueType {
    
    public boolean isCompatibleWith(ValueType vType) {
        return isNamed(vType.getTypeName());
    }

    public boolean isNamed(String name) {
        if (getTypeName().equalsIgnoreCase(name)) {
            return true;
        }
        return false;
    }

    public abstract int getTypeCode();
    public abstract String getTypeName();
    public abstract String describe();
    public abstract boolean isValidValue(String value);
    public abstract Object parse(Object value) throws HierarchicalId.ExNotHierarchicalId, XmlDocType.ExInvalid, ParseException;
    
    /**
     * The hid argument is ignored by default, so parsing is the same as parse unless a subclass
     * overrides this.
     */
    public Object parseAs(Object value, String hid) throws HierarchicalId.ExNotHierarchicalId, XmlDocType.ExInvalid, ParseException {
        return parse(value);
    }

    /**
     * Return the value's natural type as Java type, if one exists.
     * 
     */
    public abstract Class getJavaType();

    /**
     * Returns a lexically normalized version of the value. The algorithm
     * depends on the given ValueType.
     * 
     * @param value
     *            String to be normalized
     * 
     * @return Normalized String.
     */
    public String normalize(String value) throws ParseException {
        // by default the value stays unchanged
        return value;
    }

    /**
     * Converts the image of the value to string. This does not invert the
     * operation of parse. If "value" is string, "format" returns the string
     * itself, not the double-quoted string.
     */
    public abstract String format(Object value);

    public boolean isConstant() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    private static final Converter converter = new Converter();
}
