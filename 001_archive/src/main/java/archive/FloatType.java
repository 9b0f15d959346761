/*
 * Describes a float value type with an inclusive [min, max] range. accepts and parse go through
 * parseFloat, which trims the text and reads "infinity" and "-infinity" in any case. format2
 * widens the Float to double and writes it with formatDouble, so infinities come back as the same
 * words.
 */
package archive;

import java.text.DecimalFormat;

public class FloatType extends DataType {
    /**
     * Built without explicit symbols, so it uses the default locale's separators, unlike
     * DoubleType's FORMAT.
     */
    private static DecimalFormat FORMAT = new DecimalFormat(
            "0.##################################################################");

    public static final FloatType UNBOUNDED = new FloatType();
    public static final FloatType
      NON_NEGATIVE = new FloatType(0.0F, Float.POSITIVE_INFINITY);
    private float min;
    private float max;

    public FloatType() {
        this.min = Float.NEGATIVE_INFINITY;
        this.max = Float.POSITIVE_INFINITY;
    }

    public FloatType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean sameType(DataType t) {
        if (!super.sameType(t)) {
            return false;
        }
        // Once super.sameType passes, t is cast to FloatType, and min and max must match exactly.
        FloatType ft = (FloatType) t;
        if (this.min != ft.min) {
            return false;
        }
        if (this.max != ft.max) {
            return false;
        }
        return true;
    }

    @Override
    public int typeCode() {
        // DoubleType returns this same code.
        return 8;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "float";
    }

    @Override
    public boolean accepts(String value) {
        if (value == null) {
            return false;
        }
        try {
            float v = parseFloat(value);
            // Bounds are inclusive. A value below min or above max gives false, and so does text
            // that cannot be parsed.
            if ((v < this.min) || (v > this.max)) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    @Override
    public Object parse(Object value)
    {
        if ((value instanceof Float)) {
            return value;
        }
        // Anything but a Float is converted from its text, so the Double 2.5 becomes the Float
        // 2.5.
        return parseFloat(value.toString());
    }

    @Override
    public String describe() {
        return "Single-precision 32-bit IEEE 754 floating point number in the range [" + this.min +
          "," + this.max + "]";
    }

    @Override
    public String format2(Object value) {
        if ((value instanceof String)) {
            return (String) value;
        }
        // Widening shows float rounding: 0.1f formats as "0.10000000149011612".
        return formatDouble(((Float) value).doubleValue());
    }

    public static String formatDouble(double value) {
        if (value == Double.NEGATIVE_INFINITY) {
            return "-infinity";
        }
        if (value == Double.POSITIVE_INFINITY) {
            return "infinity";
        }
        return FORMAT.format(value);
    }

    /**
     * Trims first, and text Float.parseFloat rejects is rethrown as a checked Exception. Text too
     * large for a float, such as "1e40", parses to infinity rather than failing.
     */
    public static float parseFloat(String value) {
        if (value == null) {
            throw sneakyThrow(new Exception("Null value cannot be converted to a floating point number."));
        }

        value = value.trim();

        if (value.equalsIgnoreCase("-infinity")) {
            return Float.NEGATIVE_INFINITY;
        }
        if (value.equalsIgnoreCase("infinity")) {
            return Float.POSITIVE_INFINITY;
        }
        try {
            return Float.parseFloat(value);
        } catch (Throwable e) {
            throw sneakyThrow(new Exception("Cannot convert \"" + value + "\" to floating point number"));
        }
    }

    @Override
    public Class getValueClass() {
        // Returns the Float wrapper class, whereas DoubleType returns primitive double.
        return Float.class;
    }

    // Throws a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
