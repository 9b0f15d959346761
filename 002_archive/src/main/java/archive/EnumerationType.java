/*
 * Enumeration value type that accepts text from one of two sources. With a dictionary reference
 * set, the text must be a word in that dictionary. Otherwise it must match a term in a fixed
 * array, compared with or without case. parse and format2 pass values through unchanged, so
 * validation lives only in accepts.
 */
package archive;

public class EnumerationType extends ValueType {

    public EnumerationType() {
        terms = null;
        caseSensitive = false;
    }

    /**
     * Term arrays must match in length and order, term by term, so the same terms listed in a
     * different order make the types differ.
     */
    public boolean sameType(ValueType type) {
        if (!super.sameType(type)) {
            return false;
        }
        EnumerationType dt = (EnumerationType) type;
        if (caseSensitive != dt.caseSensitive) {
            return false;
        }
        if (terms == null && dt.terms != null) {
            return false;
        }
        if (terms != null && dt.terms == null) {
            return false;
        }
        if (terms != null) {
            if (terms.length != dt.terms.length) {
                return false;
            }
            for (int i = 0; i < terms.length; i++) {
                if (!terms[i].isSameTerm(dt.terms[i])) {
                    return false;
                }
            }
        }
        if (!ObjectUtils.equalsNullSafe(dictionary, dt.dictionary)) {
            return false;
        }
        return true;
    }

	public int typeCode()	{
		return 5;
	}
	public String getTypeName()	{
		return EnumerationType.typeName();
	}

	public static String typeName()	{
		return "enumeration";
	}

    /**
     * Without a dictionary, terms must be non-null; terms named a and b give 'one of [a, b]',
     * since each term prints as its name.
     */
    public String describe() {
        if (dictionary == null) {
            String res = "one of [";
            for (int i = 0; i < terms.length; i++) {
                if (i != 0) {
                    res += ", ";
                }
                res += terms[i];
            }
            return res + "]";
        } else {
            return "a term contained in the dictionary " + this.dictionary.getName();
        }
    }

    public boolean accepts(String value) {
        if (value == null) {
            return false;
        }
        // Any failure while reaching or querying the dictionary counts as rejection; a hit falls
        // through to the final true.
        if (dictionary != null) {
            try {
                if (!this.dictionary.getDictionary().containsWord(value)) {
                    return false;
                }
            } catch (Throwable e) {
                return false;
            }
        } else {
            // A value matching no term by name is rejected, and synonyms are not consulted. With
            // caseSensitive false, 'RED' matches a term named 'red'.
            for (int i = 0; i < terms.length; i++) {
                EnumTerm et = terms[i];
                if (caseSensitive) {
                    if (et.getName().equals(value)) {
                        return true;
                    }
                } else {
                    if (et.getName().equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public Object parse(Object val) {
        return val;
    }

    public String format2(Object value) {
        return value.toString();
    }

    public Class getValueClass() {
        return null;
    }

    // Instance data members
    private EnumTerm[] terms;
    private boolean caseSensitive;
    private DictionaryReference dictionary;
}
