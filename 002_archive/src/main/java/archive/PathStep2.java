package archive;

/**
 * Class representing successive path steps in an XPath. Only used internally by the
 * XmlElement.resolvePath and other methods dealing with selecting or adding nodes to the
 * internal document tree.
 */
class PathStep2 {
	// predicate is of the form: name[@attrName = 'attrValue']
	public String name = null;
	public boolean hasNamespace = false;
	public boolean hasPredicate = false;
	// used if the predicate references a sub node or . (ie: the value of the current
	// node)
	public String childName = null;
	/**
	 * parsePredicate fills these. For a child or "." predicate, the name moves to childName and
	 * attrName is reset to null.
	 */
	public String attrName = null;
	public String attrValue = null;
	// used if the predicate specifies a number match
	public int index = -1;
}
