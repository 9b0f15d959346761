/*
 * Describes a value type that admits one fixed string: a value is valid only when it equals that
 * string exactly, and two constant types are compatible only when the type name and the stored
 * string both match. Parsing and formatting pass values through unchanged.
 */
package archive;

public class ConstantType extends ValueType {
    public ConstantType(String value) {
        super();
        m_value = value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean isCompatibleWith(ValueType vType) {
        if (!super.isCompatibleWith(vType)) {
            return false;
        }
        // Reached only after super has matched the type name, so vType is treated as a
        // ConstantType.
        ConstantType ct = (ConstantType) vType;
        if (!m_value.equals(ct.m_value)) {
            return false;
        }
        return true;
    }

    @Override
    public int getTypeCode() {
        return 3;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "constant";
    }

    @Override
    public String describe() {
        return "constant value: " + m_value;
    }

    @Override
    public boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }

        return value.equals(m_value);
    }

    @Override
    public String format(Object value) {
        return value.toString();
    }

    @Override
    public Object parse(Object value) {
        return value;
    }

    @Override
    public Class getJavaType() {
        return null;
    }

    private String m_value;
}
