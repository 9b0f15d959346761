package archive;

/** Provides a convenient wrapper for an XPath step */
class ElementPathStep {
	public String name = null;
	public boolean namespaced = false;
	public boolean hasPredicate = false;
	public String childName = null;
	public String attrName = null;
	public String attrValue = null;
	/**
	 * Fields start unset: null strings, false flags and index -1.
	 */
	public int index = -1;

}
