package archive;

/**
 * Represents an interface shared by named objects.
 */
public abstract class Identifiable {
    /**
     * @return the human-friendly name of the item
     */
    public abstract String getName();

    /** 
     * @return the local name of the object 
     */
    public abstract String getLocalName();

    /**
     * @return the namespace of the definition
     */
    public abstract String getNamespace();

    /**
     * @return true if the object has the given local name; name comparison is
     *         case-insensitive
     */
    public boolean isNamed(String name) {
        // Compares against the local name only; the namespace is ignored.
        return getLocalName().equalsIgnoreCase(name);
    }
}
