package archive;

/**
 * Implementations give a tag name, the content it points to and whether the tag may be left out.
 */
public interface ArchiveNode {
	/** Returns the tag name of the element that defines the interface */
	public String getName();

	/** Returns the content referenced by the tag */
	public AbstractStream getTarget();

	/**
	 * Returns <code>true</code> if the tag definition for this node is optional
	 */
	public boolean isOptional();

}
