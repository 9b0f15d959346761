/*
 * Double value type with an inclusive [minValue, maxValue] bound and an optional dictionary of
 * symbolic terms. Text goes through parseDouble, which trims it and reads the words 'infinity' and
 * '-infinity'. parse also checks the dictionary first and turns range text into a Range whose ends
 * go through DoubleParser back to parseDouble. Formatting reverses this, spelling infinities as
 * words and writing finite numbers as plain decimals. Failures are rethrown unchecked, even
 * checked ones.
 */
package archive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class DoubleType2 extends Resource {

    private double minValue;
    private double maxValue;
    private TermSet dictionary = null;
    /**
     * The long run of optional fraction digits avoids exponent notation and trailing zeros: 1.50
     * gives "1.5", 1e20 gives "100000000000000000000". Separators do not depend on the default locale.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.##################################################################", new DecimalFormatSymbols(Locale.ROOT));

    /**
     * Shared instances: UNBOUNDED spans both infinities, and NON_NEGATIVE allows 0 up to positive
     * infinity, with both ends inclusive.
     */
    public static final DoubleType2 UNBOUNDED = new DoubleType2();
    public static final DoubleType2 NON_NEGATIVE = new DoubleType2(0, Double.POSITIVE_INFINITY);

    public DoubleType2() {
        minValue = Double.NEGATIVE_INFINITY;
        maxValue = Double.POSITIVE_INFINITY;
    }

    public DoubleType2(double min, double max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Two double types are compatible only with identical bounds and with dictionaries that
     * TermSet.sameTerms treats as holding the same terms.
     */
    public boolean isCompatibleWith(Resource type) {
        if (!super.isCompatibleWith(type)) {
            return false;
        }
        DoubleType2 dt = (DoubleType2) type;
        if (minValue != dt.minValue) {
            return false;
        }
        if (maxValue != dt.maxValue) {
            return false;
        }
        if (!TermSet.sameTerms(dictionary, dt.dictionary)) {
            return false;
        }
        return true;
    }

	public int getTypeCode()	{
		return 8;
	}
	public String getTypeName()	{
		return DoubleType2.typeName();
	}

	public static String typeName()	{
		return "double";
	}

    public boolean isValidValue(String val) {
        if (val == null) {
            return false;
        }
        // A dictionary term is accepted before any numeric parsing, so symbolic values skip the
        // range check.
        if (dictionary != null && dictionary.contains(val)) {
            return true;
        }
        try {
            double d = parseDouble(val);
            // Bounds are inclusive: with NON_NEGATIVE, '0' passes and '-0.5' fails, and 'infinity'
            // parses to positive infinity and still passes the upper bound.
            if (d < minValue || d > maxValue) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Order matters: a Double passes through, then the dictionary lookup runs, then range syntax,
     * then a plain number, so a term that looks like a number still resolves to its dictionary
     * value. Bounds are not checked here.
     */
    public Object parse(Object val) {
        try {
            if (val instanceof Double) {
                return val;
            }
            if (dictionary != null) {
                Object t = dictionary.lookup(val.toString());
                if (t != null) {
                    return t;
                }
            }
            String v = val.toString();
            if (Range.isRange(v)) {
                return Range.parse(v, new DoubleParser(this));
            }
            try {
                return new Double(parseDouble(v));
            } catch (Throwable t) {
                // With a dictionary, the failure message lists the accepted terms; without one,
                // the original parse failure propagates.
                if (dictionary != null) {
                    List terms = dictionary.getTerms();
                    throw new Exception("Cannot convert \"" + val + "\" to double precision floating point number, or any of the following symbolic values: " + TextUtils.listToString(terms));
                } else {
                    throw t;
                }
            }
        } catch (Throwable e) {
            // rethrow never returns normally, so this throw only gives the method a terminating
            // path; checked exceptions from inside escape undeclared.
            throw rethrow(e);
        }
    }

    public String describe() {
        return "A double-precision 64-bit IEEE 754 floating point number in the range [" + String.valueOf(minValue) + "," + String.valueOf(maxValue) + "]";
    }

    /**
     * Strings pass through as already formatted. A Range uses the dictionary's term for it when
     * one exists, else Range.toString. Any other value must be a Double.
     */
    public String format(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Range) {
            if (dictionary == null) {
                return value.toString();
            }
            String t = dictionary.format((Range) value);
            if (t != null) {
                return t;
            }
            return value.toString();
        }
        return formatDouble(((Double) value).doubleValue());
    }

    /**
     * Example: 2.50 gives '2.5', 1e-3 gives '0.001', and negative infinity gives '-infinity',
     * which parseDouble reads back.
     */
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
     * Trims first, so ' 3.5 ' parses to 3.5, and matches the infinity words ignoring case. Other
     * text goes to Double.parseDouble, whose failure is replaced by a message naming the trimmed
     * input. Null throws rather than yielding a default.
     */
    public static double parseDouble(String val) {
        try {
            if (val == null) {
                throw new Exception("Null value cannot be converted to a floating point number.");
            }
            val = val.trim();
            if (val.equalsIgnoreCase("-infinity")) {
                return Double.NEGATIVE_INFINITY;
            }
            if (val.equalsIgnoreCase("infinity")) {
                return Double.POSITIVE_INFINITY;
            }
            try {
                return Double.parseDouble(val);
            } catch (Throwable t) {
                throw new Exception("Cannot convert \"" + val + "\" to double precision floating point number");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Class getJavaType() {
        return double.class;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
