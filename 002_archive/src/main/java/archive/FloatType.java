/*
 * Float value type with inclusive minimum and maximum bounds. Text goes in through parseFloat and
 * values come back out through formatDouble. Input is trimmed, and the words 'infinity' and
 * '-infinity' map to the float infinities. accepts applies the bounds, while parse converts
 * without checking them. Failures inside the static helpers escape with their original exception
 * type, even when checked.
 */
package archive;

import java.text.DecimalFormat;

public class FloatType extends ValueType {

    private float minValue;
    private float maxValue;

    /**
     * No symbols are given here, so the decimal separator follows the default locale. Formatting
     * widens to double, so 0.1f prints as '0.10000000149011612'.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.##################################################################");

    public static final FloatType UNBOUNDED = new FloatType();
    public static final FloatType NON_NEGATIVE = new FloatType(0, Float.POSITIVE_INFINITY);

    public FloatType() {
        minValue = Float.NEGATIVE_INFINITY;
        maxValue = Float.POSITIVE_INFINITY;
    }

    public FloatType(float min, float max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Types match only when the base check passes and both bounds are equal.
     */
    public boolean sameType(ValueType type) {
        if (!super.sameType(type)) {
            return false;
        }
        FloatType dt = (FloatType) type;
        if (minValue != dt.minValue) {
            return false;
        }
        if (maxValue != dt.maxValue) {
            return false;
        }
        return true;
    }

	public int typeCode()	{
		return 8;
	}
	public String getTypeName()	{
		return FloatType.typeName();
	}

	public static String typeName()	{
		return "float";
	}

    public boolean accepts(String val) {
        if (val == null) {
            return false;
        }
        try {
            // Bounds are inclusive: with NON_NEGATIVE, '0' passes, while '-1' is rejected, as is
            // any text that fails to parse.
            float d = parseFloat(val);
            if (d < minValue || d > maxValue) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Float values pass through; anything else is converted from its toString and autoboxed, with
     * no range check.
     */
    public Object parse(Object val) {
        if (val instanceof Float) {
            return val;
        }
        return parseFloat(val.toString());
    }

    public String describe() {
        return "Single-precision 32-bit IEEE 754 floating point number in the range [" + String.valueOf(minValue) + "," + String.valueOf(maxValue) + "]";
    }

    public String format2(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // value must be a Float or a String; the float is widened to double before formatting.
        return formatDouble(((Float) value).doubleValue());
    }

    public static String formatDouble(double value) {
        if (value == Double.NEGATIVE_INFINITY) {
            return "-infinity";
        }
        if (value == Double.POSITIVE_INFINITY) {
            return "infinity";
        }
        return decimalFormat.format(value);
    }

    /**
     * Float.parseFloat rounds to the nearest float, so '1e40' becomes positive infinity without an
     * error.
     */
    public static float parseFloat(String val) {
        try {
            if (val == null) {
                throw new Exception("Null value cannot be converted to a floating point number.");
            }
            val = val.trim();
            if (val.equalsIgnoreCase("-infinity")) {
                return Float.NEGATIVE_INFINITY;
            }
            if (val.equalsIgnoreCase("infinity")) {
                return Float.POSITIVE_INFINITY;
            }
            try {
                return Float.parseFloat(val);
            } catch (Throwable t) {
                throw new Exception("Cannot convert \"" + val + "\" to floating point number");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Class getValueClass() {
        return Float.class;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
