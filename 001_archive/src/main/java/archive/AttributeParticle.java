package archive;

/**
 * Defines a particle representing an attribute of an element.
 * 
 */
public class AttributeParticle extends SchemaNode {
    /**
     * Constructor.
     * @param minOccurs  the minimum number of instances for the node (0,1)
     */
    public AttributeParticle(String name, ValueType localName, String namespace, int minOccurs) {
        // maxOccurs is fixed at 1; an attribute can appear at most once.
        super(name, localName, namespace, minOccurs, 1);
        if (minOccurs < 0 || minOccurs > 1) {
            throw new IllegalArgumentException("Min occurs must be in the range [0,1]");
        }
    }

    /**
     * @return the X-Path to the attribute
     */
    @Override
    public String getPath() {
        // Builds the path from the parent's path, e.g. "/a/b" and name "id" give "/a/b/@id".
        return getParent().getPath() + "/@" + getName();
    }

}
