package archive;

import arc.dtype.HierarchicalId.ExNotHierarchicalId;
import arc.dtype.XmlDocType;

import java.text.ParseException;

/**
 * Base-class for value types. This type provides methods for
 * formatting, parsing and validating values.
 *
 */

public abstract class ValueType {

    /**
     * Types compare by name, ignoring case; subclasses add their own fields on top of this check.
     */
    public boolean sameType(ValueType that) {
        return hasTypeName(that.getTypeName());
    }

    /**
     * Same as sameType.
     */
    public boolean isCompatibleWith(ValueType that) {
        return sameType(that);
    }

    public boolean hasTypeName(String name) {
        // A null name gives false.
        if ( getTypeName().equalsIgnoreCase(name) ) return true;
        return false;
    }

    /**
     * The shown types use boolean 2, constant 3 and date 4.
     */
    public abstract int typeCode();

    public abstract String getTypeName();

    public abstract String describe();

    /**
     * Validates the string form only; no value is produced.
     */
    public abstract boolean accepts(String txt);

    /**
     * Same as accepts.
     */
    public boolean isValidValue(String txt) {
        return accepts(txt);
    }

    /**
     * Parses a value into this type's object form.
     */

    public abstract Object parse(Object value)
    throws ExNotHierarchicalId,
           XmlDocType.ExInvalid,
           ParseException;

    /**
     * Parses a value using the given format. The default
     * implementation ignores the format.
     */

    public Object parse(Object value, String format)
    throws ExNotHierarchicalId,
           XmlDocType.ExInvalid,
           ParseException {
        // Subclasses that honour the format override this.
        return parse(value);
    }

    /**
     * Convert the value to a normalized form. The default
     * implementation returns the input unchanged.
     */

    public String normalize(String input)
    throws ParseException {
        return input;
    }

    /**
     * Formats a value of this type as a string.
     */

    public abstract String format2(Object value);

    /**
     * Only ConstantType overrides this to true.
     */
    public boolean isConstant() {
        return false;
    }

    public boolean isValidatable() {
        return true;
    }

    public abstract Class getValueClass();

    // Shared default options.

    private static final Options defaults = new Options();


}
