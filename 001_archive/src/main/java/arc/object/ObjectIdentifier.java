/*
 * Identifies an object by namespace, type and name. Its text form is the colon-joined key string,
 * and equality compares all three parts.
 */
package arc.object;

import archive.Namespace;

public class ObjectIdentifier {
    private Namespace namespace;
    private IdentifierType type;
    private String name;

    public Namespace getNamespace() {
        return namespace;
    }

    public IdentifierType getType() {
        return type;
    }


    public String getName() {
        return name;
    }


    public String toKeyString() {
        // Both namespace and type must be non-null, because getName is called on each of them
        // directly.
        return getNamespace().getName() + ":" +
                getType().getName() + ":" + getName();
    }


    @Override
    public String toString() {
        return toKeyString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean retval = false;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        ObjectIdentifier oid = (ObjectIdentifier) obj;
        // The other object must have all three fields non-null. Name is compared with equals, type
        // with matches and namespace with equalsName, so two identifiers with null names are never
        // equal.
        retval = (oid.getName() != null && oid.getName().equals(getName())) &&
                (oid.getType() != null &&
                        oid.getType().matches(getType())) &&
                (oid.getNamespace() != null &&
                        oid.getNamespace().equalsName(getNamespace()));
        return retval;
    }


    @Override
    public int hashCode() {
        int hash = 0;
        int prime = 31;
        // Folds name, type and namespace in that order with multiplier 31 and counts a null as 0.
        hash =
                prime * hash + ((getName() != null) ? getName().hashCode() : 0);
        hash = prime * hash + ((getType() != null) ? getType().hashCode() : 0);
        hash =
                prime * hash +
                        ((getNamespace() != null) ? getNamespace().hashCode() : 0);
        return hash;
    }
}
