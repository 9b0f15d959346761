/*
 * Describes a value type limited to a fixed list of terms or, when a dictionary Word is set, to
 * the entries of that dictionary. accepts checks membership and describe spells out the allowed
 * values. parse and format2 pass values through with no conversion. Whenever the dictionary is
 * null, describe and accepts read terms, so terms must be set for them to run.
 */
package archive;

public class EnumerationType extends DataType {
    private Term[] terms;
    private boolean caseSensitive;
    private Word dictionary;

    public EnumerationType() {
        this.terms = null;
        this.caseSensitive = false;
        this.dictionary = null;
    }

    @Override
    public boolean sameType(DataType t) {
        if (!super.sameType(t)) {
            return false;
        }
        // Terms are compared position by position, so the same terms in another order make the
        // types differ; both arrays null counts as equal.
        EnumerationType et = (EnumerationType) t;
        if (this.caseSensitive != et.caseSensitive) {
            return false;
        }
        if ((this.terms == null) && (et.terms != null)) {
            return false;
        }
        if ((this.terms != null) && (et.terms == null)) {
            return false;
        }
        if (this.terms != null) {
            if (this.terms.length != et.terms.length) {
                return false;
            }
            for (int i = 0; i < this.terms.length; i++) {
                if (!this.terms[i].isEqualTo(et.terms[i])) {
                    return false;
                }
            }
        }
        if (!ObjectUtils.equal(this.dictionary, et.dictionary)) {
            return false;
        }
        return true;
    }

    @Override
    public int typeCode() {
        return 5;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "enumeration";
    }

    @Override
    public String describe() {
        String desc = null;
        if (this.dictionary == null) {
            desc = "one of [";
            // For the terms red and blue, this builds "one of [red, blue]".
            for (int i = 0; i < this.terms.length; i++) {
                if (i != 0) {
                    desc = desc + ", ";
                }
                desc = desc + this.terms[i];
            }
            desc = desc + "]";
        } else {
            desc = "a term contained in the dictionary " + this.dictionary.getText();
        }
        return desc;
    }

    @Override
    public boolean accepts(String value) {
        if (value == null) {
            return false;
        }
        if (this.dictionary != null) {
            // Any failure while reading the dictionary counts as not accepted.
            try {
                if (!this.dictionary.getDictionary().contains(value)) {
                    return false;
                }
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        // With caseSensitive false, as the constructor sets it, "RED" matches a term whose value
        // is "red".
        for (int i = 0; i < this.terms.length; i++) {
            Term term = this.terms[i];
            if (this.caseSensitive) {
                if (term.getValue().equals(value)) {
                    return true;
                }
            } else if (term.getValue().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object parse(Object value)
    {
        return value;
    }

    @Override
    public String format2(Object value) {
        return value.toString();
    }

    @Override
    public Class getValueClass() {
        return null;
    }
}
