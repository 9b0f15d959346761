package archive;

/**
 * A range of Comparable values with an optional label. Each end may be inclusive or exclusive, and
 * a null end is open (unbounded). As the base of Constraint it also carries a pattern and a default
 * value.
 * <p>
 * The tree states no text syntax, so this class uses interval notation: "[low,high]", where "["
 * or "]" makes that end inclusive and "(" or ")" exclusive, and an empty end is open, e.g.
 * "[0,10)" or "(,5]". Whitespace around the text and around each end is ignored; the label is not
 * part of the text. low()/high() and getLow()/getHigh() are the two builds' names for the same
 * getters.
 */
public class Range {
    private String label;
    private Comparable low;
    private boolean lowInclusive;
    private Comparable high;
    private boolean highInclusive;
    private String pattern;
    private Object defaultValue;

    /**
     * An unlabelled range with both ends open.
     */
    public Range() {
        this(null, null, true, null, true);
    }

    public Range(String label, Comparable low, boolean lowInclusive, Comparable high,
            boolean highInclusive) {
        this.label = label;
        this.low = low;
        this.lowInclusive = lowInclusive;
        this.high = high;
        this.highInclusive = highInclusive;
    }

    /**
     * A value with the bounds of a constraint: both ends inclusive, plus the constraint's pattern
     * and default value.
     */
    public Range(String value, Comparable minimum, Comparable maximum, String pattern,
            Object defaultValue) {
        this(value, minimum, true, maximum, true);
        this.pattern = pattern;
        this.defaultValue = defaultValue;
    }

    /**
     * True when the trimmed text is bracketed by "[" or "(" and "]" or ")" and holds exactly one
     * comma.
     */
    public static boolean isRange(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.length() < 3) {
            return false;
        }
        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);
        if ((first != '[') && (first != '(')) {
            return false;
        }
        if ((last != ']') && (last != ')')) {
            return false;
        }
        int comma = s.indexOf(',');
        return (comma > 0) && (s.indexOf(',', comma + 1) < 0);
    }

    /**
     * Parses text that isRange accepts; each non-empty end is read by the given parser and must
     * give a Comparable. The result has no label.
     */
    public static Range parse(String s, ValueParser parser) {
        if (!isRange(s)) {
            throw new IllegalArgumentException("Not a range: \"" + s + "\"");
        }
        s = s.trim();
        int comma = s.indexOf(',');
        boolean lowInclusive = s.charAt(0) == '[';
        boolean highInclusive = s.charAt(s.length() - 1) == ']';
        Comparable low = parseEnd(s.substring(1, comma), parser);
        Comparable high = parseEnd(s.substring(comma + 1, s.length() - 1), parser);
        return new Range(null, low, lowInclusive, high, highInclusive);
    }

    // An empty end is open and gives null.
    private static Comparable parseEnd(String span, ValueParser parser) {
        span = span.trim();
        if (span.length() == 0) {
            return null;
        }
        Object v = parser.parse(span);
        if (!(v instanceof Comparable)) {
            throw new IllegalArgumentException("Range end \"" + span + "\" is not comparable");
        }
        return (Comparable) v;
    }

    public Comparable low() {
        return this.low;
    }

    public boolean lowInclusive() {
        return this.lowInclusive;
    }

    public Comparable high() {
        return this.high;
    }

    public boolean highInclusive() {
        return this.highInclusive;
    }

    public Comparable getLow() {
        return low();
    }

    public Comparable getHigh() {
        return high();
    }

    public Comparable getMinimum() {
        return low();
    }

    public Comparable getMaximum() {
        return high();
    }

    public String getPattern() {
        return this.pattern;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * True when every value in the given range lies in this one; an open end of the given range
     * fits only an open end here. The labels are ignored.
     */
    public boolean accepts(Range r) {
        if (r == null) {
            return false;
        }
        if (this.low != null) {
            if (r.low == null) {
                return false;
            }
            int c = r.low.compareTo(this.low);
            if ((c < 0) || ((c == 0) && r.lowInclusive && !this.lowInclusive)) {
                return false;
            }
        }
        if (this.high != null) {
            if (r.high == null) {
                return false;
            }
            int c = r.high.compareTo(this.high);
            if ((c > 0) || ((c == 0) && r.highInclusive && !this.highInclusive)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal when the labels, ends and inclusiveness are all equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Range)) {
            return false;
        }
        Range r = (Range) obj;
        return ObjectUtils.equal(this.label, r.label)
                && ObjectUtils.equal(this.low, r.low)
                && (this.lowInclusive == r.lowInclusive)
                && ObjectUtils.equal(this.high, r.high)
                && (this.highInclusive == r.highInclusive);
    }

    @Override
    public int hashCode() {
        int h = (this.label == null) ? 0 : this.label.hashCode();
        h = 31 * h + ((this.low == null) ? 0 : this.low.hashCode());
        h = 31 * h + (this.lowInclusive ? 1 : 0);
        h = 31 * h + ((this.high == null) ? 0 : this.high.hashCode());
        h = 31 * h + (this.highInclusive ? 1 : 0);
        return h;
    }

    /**
     * The range in the syntax parse reads, without the label.
     */
    @Override
    public String toString() {
        return (this.lowInclusive ? "[" : "(")
                + ((this.low == null) ? "" : String.valueOf(this.low))
                + ","
                + ((this.high == null) ? "" : String.valueOf(this.high))
                + (this.highInclusive ? "]" : ")");
    }
}
