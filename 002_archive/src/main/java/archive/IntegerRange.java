package archive;

/**
 * Integer type limited to the inclusive range [min, max], written in the given radix; the archive
 * formats declare their compression-level option with it.
 */
public class IntegerRange extends IntegerType {

    private int min;
    private int max;
    private int radix;

    public IntegerRange(int min, int max, int radix) {
        this.min = min;
        this.max = max;
        this.radix = radix;
    }

    public String describe() {
        return "An integer in the range [" + min + "," + max + "]";
    }

    public boolean accepts(String value) {
        if ( value == null ) return false;
        try {
            int v = Integer.parseInt(value.trim(), radix);
            return (v >= min) && (v <= max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public Object parse(Object value) {
        if ( value instanceof Integer ) return value;
        return Integer.valueOf(Integer.parseInt(value.toString().trim(), radix));
    }

    public String format2(Object value) {
        if ( value instanceof String ) return (String)value;
        return Integer.toString(((Integer)value).intValue(), radix);
    }
}
