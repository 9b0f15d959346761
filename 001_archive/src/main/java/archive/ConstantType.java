/*
 * Value type with exactly one valid string, fixed at construction. parse returns its input
 * unchanged, format2 uses toString, and getValueClass returns null.
 */
package archive;

/**
 * Value type with a single valid value.
 *
 */

public class ConstantType extends ValueType {

    public ConstantType(String value) {
        this.value = value;
    }

    public boolean isConstant() {
        return true;
    }

    public boolean sameType(ValueType other) {
        if ( !super.sameType(other) ) return false;
        ConstantType that = (ConstantType)other;
        // super.sameType has matched the type name "constant", so the cast expects a ConstantType.
        // Two constants are then the same type only when their values are equal strings.
        if ( !this.value.equals(that.value) ) return false;
        return true;
    }

    public int typeCode() {
        return 3;
    }

    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "constant";
    }

    public String describe() {
        return "constant value: "+value;
    }

    public boolean accepts(String v) {
        // The match is exact and case-sensitive, so "A" is not accepted for the value "a".
        if ( v == null ) return false;
        return v.equals(value);
    }

    public Object parse(Object o) {
        return o;
    }

    public String format2(Object o) {
        return o.toString();
    }

    public Class getValueClass() {
        return null;
    }

    private String value;

}
