/*
 * Describes a double value type with an inclusive [min, max] range and an optional dictionary of
 * symbolic names. Both accepts and parse go through parseDouble, which trims the text and reads
 * "infinity" and "-infinity" in any case. Beyond that, parse tries dictionary names first and
 * hands range text to Range.parse with a DoubleParser. format2 writes values back through
 * formatDouble, so infinities come out as the same words parseDouble reads.
 */
package archive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class DoubleType extends ValueType {
    /**
     * Up to 66 fraction digits with no exponent, so 1e-7 formats as "0.0000001" and 2.50 as "2.5".
     * Separators do not depend on the default locale.
     */
    private static DecimalFormat FORMAT = new DecimalFormat(
            "0.##################################################################",
            new DecimalFormatSymbols(Locale.ROOT));
    /**
     * Shared instances: UNBOUNDED spans negative to positive infinity, and NON_NEGATIVE starts at
     * 0.0.
     */
    public static final DoubleType UNBOUNDED = new DoubleType();
    public static final DoubleType NON_NEGATIVE = new DoubleType(0.0D, Double.POSITIVE_INFINITY);
    private double min;
    private double max;
    private NameValueList dictionary;

    public DoubleType() {
        this.dictionary = null;
        this.min = Double.NEGATIVE_INFINITY;
        this.max = Double.POSITIVE_INFINITY;
    }

    public DoubleType(double min, double max) {
        this.dictionary = null;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean sameType(ValueType t) {
        if (!super.sameType(t)) {
            return false;
        }
        // Once super.sameType passes, t is cast to DoubleType, and the two types must also share
        // min, max and dictionary.
        DoubleType dt = (DoubleType) t;
        if (this.min != dt.min) {
            return false;
        }
        if (this.max != dt.max) {
            return false;
        }
        if (!NameValueList.areEqual(this.dictionary, dt.dictionary)) {
            return false;
        }
        return true;
    }

    @Override
    public int typeCode() {
        return 8;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "double";
    }

    @Override
    public boolean accepts(String value) {
        if (value == null) {
            return false;
        }
        // A dictionary name is accepted before any numeric check, so it is not held to the range.
        if ((this.dictionary != null) && (this.dictionary.containsName(value))) {
            return true;
        }
        try {
            double v = parseDouble(value);
            // Bounds are inclusive: with NON_NEGATIVE, "0" passes and "-0.5" fails. Text that
            // cannot be parsed gives false rather than an exception.
            if ((v < this.min) || (v > this.max)) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    @Override
    public Object parse(Object value) {
        // Lookup order: a Double is returned as is, then a dictionary name, then range text via
        // Range.isRange, then a plain number.
        if ((value instanceof Double)) {
            return value;
        }
        if (this.dictionary != null) {
            Object v = this.dictionary.getValue(value.toString());
            if (v != null) {
                return v;
            }
        }
        String s = value.toString();
        if (Range.isRange(s)) {
            return Range.parse(s, new DoubleParser(this));
        }
        // On failure with a dictionary present, the error is replaced by one listing the allowed
        // symbolic names; with no dictionary, the original exception is rethrown.
        try {
            return new Double(parseDouble(s));
        } catch (Throwable e) {
            if (this.dictionary != null) {
                List v2 = this.dictionary.getNames();
                throw sneakyThrow(new Exception(
                        "Cannot convert \"" + value + "\" to double precision floating point number, or any of the following symbolic values: " + StringEscapes.listToString(v2)));
            }
            throw e;
        }
    }

    @Override
    public String describe() {
        return "A double-precision 64-bit IEEE 754 floating point number in the range [" + this.min + "," + this.max + "]";
    }

    @Override
    public String format2(Object value) {
        // Strings pass through unchanged. A Range prints as its dictionary name when there is one,
        // or else by its own toString. Any other value must be a Double.
        if ((value instanceof String)) {
            return (String) value;
        }
        if ((value instanceof Range)) {
            if (this.dictionary == null) {
                return value.toString();
            }
            String v = this.dictionary.nameOf((Range) value);
            if (v != null) {
                return v;
            }
            return value.toString();
        }
        return formatDouble(((Double) value).doubleValue());
    }

    /**
     * Infinities become the words parseDouble reads back. Other values use FORMAT, so 1.5e10 gives
     * "15000000000" and 0.1 gives "0.1".
     */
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
     * Whitespace is trimmed first, so " -Infinity " yields negative infinity. Other text goes to
     * Double.parseDouble, which also takes forms such as "1e3". Text it rejects is rethrown as a
     * checked Exception that names the trimmed value.
     */
    public static double parseDouble(String value) {
        if (value == null) {
            throw sneakyThrow(new Exception("Null value cannot be converted to a floating point number."));
        }
        value = value.trim();
        if (value.equalsIgnoreCase("-infinity")) {
            return Double.NEGATIVE_INFINITY;
        }
        if (value.equalsIgnoreCase("infinity")) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            return Double.parseDouble(value);
        } catch (Throwable e) {
            throw sneakyThrow(new Exception(
                    "Cannot convert \"" + value + "\" to double precision floating point number"));
        }
    }

    /**
     * Returns the primitive double class rather than Double.
     */
    @Override
    public Class getValueClass() {
        return Double.TYPE;
    }

    // Throws a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
