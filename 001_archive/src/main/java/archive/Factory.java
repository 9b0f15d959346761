package archive;

/**
 * Implements a "factory" class that can be used to create other types
 * of objects and return them. This just abstracts out the create method 
 * which can be specialized by subtypes.
 * 
 */
public abstract class Factory {
    public ArchiveNode create() {
        // The no-argument form always asks for a non-full node.
        return create(false);
    }

    /**
     * Creates a new node.
     * @param full creation flag; create() passes false
     * @return a newly created node
     */
    public abstract ArchiveNode create(boolean full);

}
