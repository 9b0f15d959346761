package archive;

/**
 * A reference to a Dictionary by name, resolved on demand
 */
public class DictionaryReference {

    /**
     * The name by which the dictionary may be resolved
     */
    private String name;

    /**
     * The dictionary, which is resolved on demand from the name
     */
    private Dictionary dictionary;

    public DictionaryReference(String name) {
        this.name = name;
    }

    /**
     * Test whether this reference is equal to another by virtue of having equal
     * names.
     */
    @Override
    public boolean equals(Object o) {
        // Two references are equal when their names are equal; two null names (the default
        // dictionary) are equal.
        if (o instanceof DictionaryReference) {
            DictionaryReference other = (DictionaryReference) o;
            return java.util.Objects.equals(this.getName(), other.getName());
        } else {
            return false;
        }
    }

    /**
     * Compute a hash code consistent with equals, based on the name.
     */
    @Override
    public int hashCode() {
        return this.getName() == null ? 0 : this.getName().hashCode();
    }

    /**
     * Get the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get the dictionary, resolving it if necessary from the dictionary name.
     */
    public synchronized Dictionary getDictionary() {

        // Resolves once and caches the result. The method is synchronized so concurrent callers
        // cannot resolve the same name twice.
        if (this.dictionary == null) {
            // A null name resolves to the default dictionary.
            this.dictionary = DictionaryRegistry.getDictionary(this.name);
        }

        return this.dictionary;
    }

    /**
     * Obtain a textual representation of the dictionary reference
     * 
     * @return A textual representation of the dictionary reference
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
