/*
 * Describes a value type for hierarchical identifiers. Validation is delegated to
 * HierarchicalId.isValid and conversion to HierarchicalId.parse. The type has no settings of its
 * own, so sameType needs only the superclass check, and INSTANCE is the shared instance.
 */
package archive;

import arc.dtype.HierarchicalId;

public class HierarchicalIdType extends DataType {
    public static final HierarchicalIdType INSTANCE = new HierarchicalIdType();

    @Override
    public boolean sameType(DataType t) {
        if (!super.sameType(t)) {
            return false;
        }
        return true;
    }

    @Override
    public String format2(Object value) {
        return value.toString();
    }

    @Override
    public int typeCode() {
        return 18;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "hierarchical-id";
    }

    @Override
    public boolean accepts(String value) {
        return HierarchicalId.isValid(value);
    }

    @Override
    public String describe() {
        return "A hierarchical identifier of the form N.N.N - arbitrary depth";
    }

    @Override
    public Object parse(Object value)
      throws HierarchicalId.ExNotHierarchicalId
    {
        // An existing HierarchicalId is returned unchanged; anything else is parsed from its text,
        // which can throw ExNotHierarchicalId.
        if ((value instanceof HierarchicalId)) {
            return value;
        }
        return HierarchicalId.parse(value.toString());
    }

    @Override
    public Class getValueClass() {
        return HierarchicalId.class;
    }
}
