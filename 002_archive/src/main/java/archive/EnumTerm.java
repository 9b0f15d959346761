/*
 * One named enumeration term with an optional synonym; two terms are the same when their names
 * match exactly and their synonyms are equal or both null.
 */
package archive;

public class EnumTerm {

    public String getName() {
        return name;
    }

    public boolean isSameTerm(EnumTerm t2) {
        if (!name.equals(t2.name)) {
            return false;
        }
        if (!ObjectUtils.equalsNullSafe(synonym, t2.synonym)) {
            return false;
        }
        return true;
    }

    public String toString() {
        return name;
    }

    // Instance data members
    private String name;
    private String synonym;
}
