/*
 * Enumeration term with a value and a label. isEqualTo needs both values and labels to be equal,
 * and toString prints the value alone.
 */
package archive;

public class Term {
    private String value;
    private String label;

    public String getValue() {
        return this.value;
    }

    public boolean isEqualTo(Term t) {
        if (!this.value.equals(t.value)) {
            return false;
        }
        if (!ObjectUtils.equal(this.label, t.label)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
