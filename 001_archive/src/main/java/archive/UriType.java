/*
 * String value type defined by length bounds, an optional regex, an optional dictionary, a case
 * mode, a nullability flag and a count. accepts validates text against these settings, normalize
 * applies the case mode, and describe renders the bounds, pattern and dictionary. The shared
 * static instances cover common settings.
 */
package archive;

import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * Represents the "string" data type.
 */
public class UriType extends ValueType {

    /**
     * Used to describe case matching requirements of a string.
     */
    public static final CaseMode MIXED = new CaseMode("mixed");
    public static final CaseMode UPPER = new CaseMode("upper");
    public static final CaseMode LOWER = new CaseMode("lower");

    public static final UriType DEFAULT = new UriType();
    public static final UriType UNLIMITED_COUNT = new UriType();

    static {
        // Static initialisers run in textual order, so UNLIMITED_COUNT already exists here. Its
        // count is the only setting that differs from DEFAULT.
        UNLIMITED_COUNT.setCount(Integer.MAX_VALUE);
    }
    public static final UriType UPPER_CASE = new UriType(UPPER);
    public static final UriType LOWER_CASE = new UriType(LOWER);
    /**
     * With a minimum of 0, ANY_LENGTH accepts both the empty string and null.
     */
    public static final UriType ANY_LENGTH = new UriType(0, Integer.MAX_VALUE);

    public UriType() {
    }

    public UriType(CaseMode cm) {
        caseMode = cm;
    }

    public UriType(int m, int mx) {
        minLength = m;
        maxLength = mx;
    }

    /**
     * After the superclass check, every setting listed here must match as well. caseMode is
     * compared with equals, which CaseMode does not override, so the shared MIXED, UPPER and LOWER
     * constants match only themselves.
     */
    @Override
    public boolean sameType(ValueType t) {
        if (!super.sameType(t))
            return false;
        UriType st = (UriType) t;
        if (this.minLength != st.minLength)
            return false;
        if (this.maxLength != st.maxLength)
            return false;
        if (!ObjectUtils.equal(this.pattern, st.pattern))
            return false;
        if (!ObjectUtils.equal(this.dictionary, st.dictionary))
            return false;
        if (this.useDictionary != st.useDictionary)
            return false;
        if (!this.caseMode.equals(st.caseMode))
            return false;
        if (this.nullable != st.nullable)
            return false;
        if (this.count != st.count)
            return false;
        return true;
    }

    @Override
    public int typeCode() {
        return 14;
    }

    @Override
    public String getTypeName() {
        return defaultName();
    }

    public static String defaultName() {
        return "string";
    }

    /**
     * Field initialisers run before each constructor body, so the CaseMode and min/max
     * constructors override these defaults. The defaults are at least one character, no upper
     * bound, count 1, nullable, and mixed case.
     */
    private int minLength = 1, maxLength = Integer.MAX_VALUE;
    private Pattern pattern = null;
    private int count = 1;
    private boolean nullable = true;
    private Word dictionary = null;
    private boolean useDictionary = false;
    private CaseMode caseMode = MIXED;

    public void setCount(int n) {
        this.count = n;
    }

    /**
     * Examples: min 2 and max 10 give "String[2..10]"; min 1 and max 5 give "String[5]"; min 0
     * with no maximum gives "String[0..infinity]". A pattern or dictionary text is appended after
     * the bounds.
     */
    @Override
    public String describe() {
        String ans;

        if (this.maxLength == Integer.MAX_VALUE) {
            if (this.minLength == 1)
                ans = "String";
            else
                ans = "String[" + this.minLength + "..infinity]";
        } else {
            if (this.minLength == 1)
                ans = "String[" + this.maxLength + "]";
            else
                ans = "String[" + this.minLength + ".." + this.maxLength
                        + "]";
        }

        if (this.pattern != null) {
            ans += " matching regular expression: " + this.pattern.pattern();
        }

        if (this.dictionary != null) {
            ans += " containing words from the dictionary "
                    + this.dictionary.getText();
        }
        return ans;
    }

    @Override
    public boolean accepts(String data) {
        // A null string passes only when minLength is 0 or below, as for ANY_LENGTH; the nullable
        // flag is not consulted here.
        if (data == null) {
            if (this.minLength > 0) {
                return false;
            }
            return true;
        }
        if (data.length() < this.minLength || data.length() > this.maxLength) {
            return false;
        }

        // matches() requires the whole string to fit the pattern, not just a part of it.
        if (this.pattern != null) {
            if (!this.pattern.matcher(data).matches())
                return false;
        }
        // When active, the dictionary lookup alone decides the result, and any exception thrown
        // during the lookup rejects the string.
        if ((this.dictionary != null) && (this.useDictionary == true)) {
            try {
                if (!(this.dictionary.getDictionary()
                        .containsWord(new StringReader(data)))) {
                    return false;
                } else
                    return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object parse(Object o) {
        if (o == null)
            return null;
        return o.toString();
    }

    @Override
    public String normalize(String a) {
        if (a == null)
            return null;

        // The no-argument toUpperCase and toLowerCase follow the JVM's default locale.
        if (this.caseMode.equals(MIXED)) {
            return a;
        } else if (this.caseMode.equals(UPPER)) {
            return a.toUpperCase();
        } else {
            return a.toLowerCase();
        }
    }
    
    @Override
    public String format2(Object value){
    	return value.toString();
    }
    
    @Override
    public Class getValueClass() {
    	return java.lang.String.class;
    }
}
