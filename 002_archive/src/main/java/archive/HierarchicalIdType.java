/*
 * Value type for dotted hierarchical identifiers that hands validity checks and parsing to the
 * library HierarchicalId class and formats values with toString. A shared INSTANCE is provided,
 * and any two instances count as the same type once the base check passes.
 */
package archive;

import arc.dtype.HierarchicalId;
import arc.dtype.HierarchicalId.ExNotHierarchicalId;

public class HierarchicalIdType extends ValueType {
    public HierarchicalIdType() {
    }

    public boolean sameType(ValueType type) {
        if (!super.sameType(type)) {
            return false;
        }
        return true;
    }

    public String format2(Object val) {
        return val.toString();
    }


    public int typeCode()	{
        return 18;
    }
    public String getTypeName()	{
        return HierarchicalIdType.typeName();
    }

    public static String typeName()	{
        return "hierarchical-id";
    }


    /**
     * Validation rests wholly on HierarchicalId.isValid; null handling is left to it as well.
     */
    public boolean accepts(String value) {
        return HierarchicalId.isValid(value);
    }

    public String describe() {
        return "A hierarchical identifier of the form N.N.N - arbitrary depth";
    }

    public Class getValueClass() {
        return HierarchicalId.class;
    }

    public static final HierarchicalIdType INSTANCE = new HierarchicalIdType();

    /**
     * Existing identifiers pass through. Other values are parsed from toString, and text that is
     * not an identifier throws HierarchicalId.ExNotHierarchicalId.
     */
    public Object parse(Object value) throws HierarchicalId.ExNotHierarchicalId {
        if (value instanceof HierarchicalId) {
            return value;
        } else {
            return HierarchicalId.parse(value.toString());
        }
    }

}
