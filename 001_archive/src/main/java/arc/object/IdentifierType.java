package arc.object;

public class IdentifierType {
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Types match when their names are equal.
     */
    public boolean matches(IdentifierType other) {
        // Case-sensitive comparison; a null name on this side, or a null other, throws
        // NullPointerException.
        return getName().equals(other.getName());
    }
}
