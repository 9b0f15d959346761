package archive;

import arc.dtype.DataTypeFactory;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.XmlDoc.ExReadOnly;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import arc.xml.xpath.XPath.ExInvalid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Node of an in-memory XML tree. The children and attributes lists stay null until the first one
 * is added, so getChildren and getAttributes can return null.
 */
public class XmlElement extends XmlNode {
	private XmlElement parent = null;
	private String name;
	private String qualifiedName;
	Object value;
	private ArrayList children = null;
	private ArrayList attributes = null;
	private boolean flagged;

	/**
	 * Indicates whether this node is immutable.
	 */
	private boolean readOnly;

	/**
	 * setQualifiedName runs checkWritable, which passes here because readOnly starts false.
	 */
	public XmlElement(String name) {
		setQualifiedName(name);
		value = null;
		flagged = false;
	}

	public XmlElement(String name, Object value) {
		setQualifiedName(name);
		this.value = value;
		flagged = false;
	}

	/**
	 * Returns a deep copy of this instance.
	 */
	public XmlElement copy() {
		// getValue returns the display string, so the copy holds a String even when this node's
		// value is a typed object. The flagged state is not copied.
		XmlElement copy = new XmlElement(getQName(), getValue());
		if (attributes != null) {
			for (XmlAttribute attr : (ArrayList<XmlAttribute>) attributes) {
				copy.addAttribute(new XmlAttribute(attr.getFullName(), attr.getValue()));
			}
		}
		if (children != null) {
			for (XmlElement child : (ArrayList<XmlElement>) children) {
				// addChild sets each copied child's parent to the copy, not to this node.
				copy.addChild(child.copy());
			}
		}
		return copy;
	}

	/**
	 * Clears all child and attribute entries from this element. The element remains
	 * otherwise unchanged.
	 */
	public void clear() {
		if (children != null)
			children.clear();
		if (attributes != null)
			attributes.clear();
	}

	public boolean isRoot() {
		if (getParent() == null)
			return true;
		return false;
	}

	public XmlElement getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Get the element name and all its attributes. Used for composing an XPath */
	public String getStepPath() {
		String path;
		path = getQName();

		// Attributes appear in list order by local name. For example, element "a" with x=1 and y=2
		// gives a[@x='1' and @y='2'].
		if (attributes != null && attributes.size() > 0) {
			path += "[";
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0)
					path += " and ";
				XmlAttribute attr = (XmlAttribute) attributes.get(i);
				path += "@" + attr.getName() + "='" + TextUtils.escapeSingleQuotes(attr.getValue()) + "'";
			}
			path += "]";
		}

		return path;
	}

	@Override
	public String getPath() {
		return getPathFrom(null);
	}

	/**
	 * Stops at a child of the root, so the root's own step never appears: root r > a > b gives
	 * "a/b". When base is reached, its step becomes the first one.
	 */
	private String getPathFrom(XmlElement base) {
		String path;

		path = getStepPath();

		if (isRoot())
			return path;
		if (getParent().isRoot())
			return path;
		if (this == base)
			return path;

		path = getParent().getPathFrom(base) + "/" + path;

		return path;
	}

	public String getQName() {
		return qualifiedName;
	}

	/** Same as @c getQName */
	public String getQualifiedName() {
		return getQName();
	}

	/** Same as @c getQName but includes attribute name-values in the name */
	public String getDisplayName() {
		String string;

		string = getQName();
		if (attributes != null && attributes.size() > 0) {
			string += "[";
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0)
					string += ", ";
				XmlAttribute attr = (XmlAttribute) attributes.get(i);
				string += attr.getName() + "=" + attr.getValue();
			}
			string += "]";
		}
		return string;
	}

	/** Same as @c getDisplayName */
	public String describe() {
		return getDisplayName();
	}

	/**
	 * Tells if the element has a value.
	 */
	public boolean hasValue() {
		if (value == null)
			return false;
		return true;
	}

	@Override
	public String getValue() {
		return getValueAs(null);
	}

	/** Same as @c getValue */
	public String getNamespace() {
		return getValue();
	}

	/** Same as @c getValue */
	public String value() {
		return getValue();
	}

	/** Same as @c selectValue */
	public String valueOf(String path) throws ExSyntaxError, XPath.ExInvalid {
		return selectValue(path);
	}

	/** Same as @c selectLongOr */
	public long longValue(String xpath, long defvalue) {
		return selectLongOr(xpath, defvalue);
	}

	/**
	 * A null value yields null. Any failure of the typed formatter falls back to the plain display
	 * string.
	 */
	public String getValueAs(ElementDefinition namespaces) {
		if (value == null)
			return null;

		if (namespaces == null) {
			return DataTypeFactory.toDisplayString(value);
		}

		try {
			return namespaces.getType().format2(value);
		} catch (Throwable e) {
			return DataTypeFactory.toDisplayString(value);
		}
	}

	public boolean isFlagged() {
		return flagged;
	}

	@Override
	public String toString() {
		return toXml(true);
	}

	public String toXml(boolean indent) {
		return toXml(null, indent);
	}

	public String toXml(ElementDefinition namespaces, boolean indent) {
		// The writer is pooled, and the finally returns it even after a write error. In that case
		// null is returned.
		XmlStringWriter buffer = XmlWriterPool.acquire();
		String string = null;
		try {
			buffer.write(this, namespaces, indent);
			string = buffer.getResult();
		} catch (Throwable e) {
			System.out.println("XML convert to string error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			XmlWriterPool.release(buffer);
		}

		return string;
	}

	public void setValue(String value) {
		checkWritable();
		this.value = value;
	}

	public void setValue(Object value) {
		checkWritable();
		this.value = value;
	}

	/**
	 * Searches the children of this node using an XPath and returns the element found
	 * at the end of the path or null
	 */
	public XmlNode selectNode(String path) throws ExSyntaxError, XPath.ExInvalid {
		return XPath.parse(path).selectNode(this);
	}

	/**
	 * Searches the children of this node for the element pointed to by path and returns
	 * its value.
	 */
	public String selectValue(String path) throws ExSyntaxError, XPath.ExInvalid {
		XmlNode query = selectNode(path);
		if (query == null)
			return null;
		return query.getValue();
	}

	/**
	 * @see XmlElement.selectValue(String)
	 */
	public String selectText(String path) throws ExSyntaxError, XPath.ExInvalid {
		return selectValue(path);
	}

	/**
	 * Searches the children of this node for the element pointed to by path and returns
	 * its value or the default value if the element cannot be found.
	 * 
	 * @see XmlElement.selectValue(String)
	 */
	public String selectValueOr(String path, String defValue) throws ExSyntaxError, XPath.ExInvalid {
		String value = selectValue(path);
		if (value == null)
			value = defValue;
		return value;
	}

	/**
	 * Returns the boolean value of the element referenced by XPath
	 * <code>xpath</code>, evaluated from this element.
	 * 
	 * @throws Exception If the element is not a boolean.
	 * @see XmlElement.selectValue(String)
	 */
	public boolean selectBoolean(String xpath) {
		// A parse failure becomes an Exception naming the path and value. The outer catch rethrows
		// it, and any XPath syntax error, unchecked and unwrapped.
		try {
			String value = selectValue(xpath);
			try {
				return BooleanType.parseBoolean(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not a boolean.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns the boolean value of the element referenced by XPath
	 * <code>xpath</code>, evaluated from this element. Returns the default value if
	 * the node does not exist.
	 * 
	 * @throws Exception If the element is not a boolean.
	 * @see XmlElement.selectValue(String)
	 */
	public boolean selectBooleanOr(String xpath, boolean defvalue) {
		try {
			// A missing node gives the default. defvalue is also passed on to the parser.
			String value = selectValue(xpath);
			if (value == null)
				return defvalue;
			try {
				return BooleanType.parseBoolean(value, defvalue);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not a boolean.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public int selectInt(String xpath) {
		try {
			// Unlike selectIntOr, a missing node is not mapped to a default; null goes to the
			// parser.
			String value = selectValue(xpath);
			try {
				return IntegerType.parseInt(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not an integer.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public int selectIntOr(String xpath, int defvalue) {
		try {
			String value = selectValue(xpath);
			if (value == null)
				return defvalue;
			try {
				return IntegerType.parseInt(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not an integer.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/** Same as @c selectIntOr */
	public int selectInt(String xpath, int defvalue) {
		return selectIntOr(xpath, defvalue);
	}

	public long getLong() {
		try {
			try {
				return LongType.parseLong(getValue());
			} catch (Throwable e) {
				throw new Exception("Element " + getName() + " (value=" + getValue()
						+ ") is not a long integer.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public long selectLong(String xpath) {
		try {
			String value = selectValue(xpath);
			try {
				return LongType.parseLong(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not a long integer.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public long selectLongOr(String xpath, long defvalue) {
		try {
			String value = selectValue(xpath);
			if (value == null)
				return defvalue;
			try {
				return LongType.parseLong(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not a long integer.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public double selectDouble(String xpath) {
		try {
			String value = selectValue(xpath);
			try {
				return DoubleType.parseDouble(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value + ") is not "
						+ "a double-precision floating point number.");
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public Date selectDate(String xpath) {
		try {
			String value = selectValue(xpath);
			// A missing node yields null rather than an exception.
			if (value == null) return null;
			try {
				return DateFormatter.parseDate(value);
			} catch (Throwable e) {
				throw new Exception("XPath " + xpath + " (value=" + value
						+ ") is not a recognized date: " + e.getMessage());
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public Collection selectNodes(String path) throws ExSyntaxError, XPath.ExInvalid {
		return queryNodes(path, false);
	}

	private Collection queryNodes(String path, boolean createNodes)
			throws ExSyntaxError, XPath.ExInvalid {
		return XPath.parse(path).selectValues(this, createNodes);
	}

	/**
	 * Queries the children of this node for a particular element name.
	 */
	public Collection getChildrenByName(String name) {
		if (children == null)
			return null;

		// A prefixed name matches the qualified name and a plain one the local name. Both
		// comparisons are case-sensitive, unlike findMatches. Returns null, not an empty
		// collection, when nothing matches.
		boolean fullQualified = name.indexOf(':') == -1 ? false : true;

		ArrayList results = null; // allocated only as needed
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.get(i);
			if (fullQualified) {
				if (child.getQName().equals(name)) {
					if (results == null)
						results = new ArrayList();
					results.add(child);
				}
			} else {
				if (child.getName().equals(name)) {
					if (results == null)
						results = new ArrayList();
					results.add(child);
				}
			}
		}

		return results;
	}

	/**
	 * Check if a given xPath exists from the current XmlElement. Does not throw an
	 * exception. Returns true if a node was found at the path location. If the an error
	 * occurs while parsing, false is returned.
	 * 
	 * @param path the XPath to check
	 * @return true if the XPath refers to an existing node, false otherwise
	 */
	public boolean hasNode(String path) {
		if (path == null)
			return false;
		try {
			// Syntax errors raised while parsing a step are caught below and reported as false.
			XmlElement node = resolvePath(path, false);
			return node == null ? false : true;
		} catch (Throwable e) {
			// the exception is actually thrown by calling other methods that may
			// detect syntax errors.
			return false;
		}
	}

	public XmlElement findNode(String path) {
		// Unlike hasNode, step syntax errors propagate here, undeclared.
		return resolvePath(path, false);
	}

	/** Same as @c findNode */
	public XmlElement findElement(String path) {
		return findNode(path);
	}

	/**
	 * Resolves one step at a time. The part before the first '/' is matched against the children,
	 * then the rest is resolved recursively from the matched child. "." stays on this node.
	 */
	private XmlElement resolvePath(String path, boolean createOnError) {
		XmlElement parent = null;
		String basePath = null;
		String remainders = null;		path = XPath.normalizePath(path);
		if (path == null) return null;
		int slash = path.indexOf('/');
		if (slash == -1) {
			basePath = path;
			remainders = null;
		} else {
			basePath = path.substring(0, slash);
			remainders = path.substring(slash + 1);
		}

		PathStep2 component = parsePathStep(basePath);
		if (basePath.equals(".")) {
			parent = this;
		} else {
			// findMatches needs a non-null children list, hence the guard.
			if (children != null)
				parent = findFirstMatch(component);

			// Only a predicate-free step is created. The new child takes the step name as is,
			// prefix included.
			if (parent == null && createOnError && !component.hasPredicate) {
				if (children == null) {
					children = new ArrayList(1);
				}
				parent = new XmlElement(component.name);
				parent.setParent(this);
				children.add(parent);
			}
		}

		// If the parent was found, then move on and try to resolve the tail
		if (parent != null && remainders != null)
			parent = parent.resolvePath(remainders, createOnError);

		return parent;
	}

	/**
	 * Recursive: true if this node, any of its attributes or any descendant has a value.
	 */
	public boolean hasContent() {
		if (hasValue())
			return true;

		if (attributes != null) {
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				XmlAttribute attr = (XmlAttribute) iter.next();
				if (attr.hasValue())
					return true;
			}
		}

		if (children != null) {
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				XmlElement child = (XmlElement) iter.next();
				if (child.hasContent()) {
					return true;
				}
			}
		}

		return false;
	}

	/** Get all children nodes */
	public List getChildren() {
		return children;
	}

	/** Same as @c getChildren */
	public List elements() {
		return getChildren();
	}

	/** Get a particular child node by index */
	public XmlElement getChild(int index) {
		// Throws rather than returning null when there are no children.
		if (children == null)
			throw new ArrayIndexOutOfBoundsException(index);
		return (XmlElement) children.get(index);
	}

	/**
	 * Queries the children of this node with an XPath expression and return a list of
	 * qualifying elements.
	 */
	public List selectList(String xpath) throws ExSyntaxError, XPath.ExInvalid {
		return XPath.parse(xpath).selectNodes(this);
	}

	public List selectMapped(String xpath, Transformer2 interpolation)
			throws ExSyntaxError, XPath.ExInvalid {
		return CollectionUtils.map(selectList(xpath), interpolation);
	}

	public XmlAttribute getAttribute(String name) {
		if (attributes == null)
			return null;

		// Lookup ignores case. A prefixed name is compared with the full name, a plain one with
		// the local name.
		boolean fullQualified = name.indexOf(':') == -1 ? false : true;

		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			XmlAttribute attr = (XmlAttribute) iter.next();

			if (fullQualified) {
				if (attr.getFullName().equalsIgnoreCase(name))
					return attr;
			} else {
				if (attr.getName().equalsIgnoreCase(name))
					return attr;
			}
		}

		return null;
	}

	public List getAttributes() {
		return attributes;
	}

	public void addChild(XmlElement child) {
		checkWritable();
		// A null child is ignored. The child is not removed from a previous parent's list; only
		// its parent reference moves.
		if (child == null)
			return;
		if (children == null) {
			children = new ArrayList(4);
		}
		children.add(child);
		child.setParent(this);
	}

	public void addChildren(Collection c) {
		checkWritable();
		if (c == null)
			return;

		if (children == null)
			children = new ArrayList(c.size());

		// Elements are not null-checked. Each child's parent is set before it is appended.
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			XmlElement child = (XmlElement) iter.next();
			child.setParent(this);
			children.add(child);
		}
	}

	/** Adds the children of the given element to this element */
	public void appendChildrenFrom(XmlElement from) {
		checkWritable();
		if (from == null)
			return;
		Collection c = from.getChildren();
		if (c == null)
			return;
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			// The children stay in from's list as well, so both elements hold the same instances.
			XmlElement child = (XmlElement) iter.next();
			addChild(child);
		}
	}

	public void addAttribute(XmlAttribute attribute) {
		checkWritable();
		// The first attribute skips the duplicate check. Later ones throw if an attribute with the
		// same full name, compared ignoring case, already exists.
		if (attributes == null)
			attributes = new ArrayList(2);
		else {
			XmlAttribute prevAttr = getAttribute(attribute.getFullName());
			if (prevAttr != null) {
				throw new IllegalArgumentException("Attribute " + attribute.getName()
						+ " has already been added to the element " + getName());
			}
		}
		attributes.add(attribute);
		attribute.setParent(this);
	}

	public void removeAttribute(XmlAttribute attr) {
		checkWritable();
		if (attributes == null)
			return;
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			XmlAttribute a = (XmlAttribute) iter.next();
			// Matches by equals and removes only the first match.
			if (attr.equals(a)) {
				iter.remove();
				a.setParent((XmlElement) null);
				break;
			}
		}
	}

	/**
	 * Removes the first child with the same qName and with an exact attribute match.
	 * 
	 * @param child
	 *            Child element to remove.
	 */
	public boolean removeChild(XmlElement child) {
		checkWritable();
		if (children == null)
			return false;
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			XmlElement c = (XmlElement) iter.next();
			// Matches on qName and attributes only, ignoring value and children, so an
			// equal-looking instance other than child can be removed.
			if (child.sameNameAndAttrs(c)) {
				iter.remove();
				c.setParent(null);
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the given child instance (compared by identity).
	 * 
	 * @param child
	 *            Child element to remove.
	 */
	public boolean removeChildInstance(XmlElement child) {
		checkWritable();
		if (children == null)
			return false;
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			XmlElement c = (XmlElement) iter.next();
			if (child == c) {
				iter.remove();
				c.setParent(null);
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares two element nodes.
	 * 
	 * @param o
	 *            Object to compare against.
	 * @return returns true if the elements' qName, attributes, values and children are
	 *         the same; false if the object is not an element.
	 * @see matchesElement
	 * @see matches
	 */
	@Override
	public boolean equals(Object o) {
		// Only elements can be equal; hashCode agrees through the case-insensitive qName.
		if (!(o instanceof XmlElement))
			return false;
		return matchesElement((XmlElement) o);
	}

	@Override
	public int hashCode() {
		// Case is folded per character so that names equal ignoring case hash alike: "ab" and "AB"
		// both give 31*97+98 = 3105.
		int h = 0;
		String qName = getQName();
		for (int i = 0; i < qName.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(qName.charAt(i)));
		return h;
	}

	/**
	 * Matches this node to the given element and returns true if they are the same. The
	 * two elements are considered the same if they have the same qName, same number of
	 * children and attributes and if the values of all their children and attributes
	 * match.
	 * 
	 * @see matches
	 */
	public boolean matchesElement(XmlElement elem) {
		return matches(elem, false);
	}

	/**
	 * Matches this node to the given element and returns true if they are the same. The
	 * two elements are considered the same if they have the same qName, same number of
	 * children and attributes and if the values of all their children and attributes
	 * match.
	 * 
	 * @param ignoreValues
	 *            If true, an element without children matches regardless of the
	 *            children of the given element.
	 */
	public boolean matches(XmlElement elem, boolean ignoreValues) {
		if (!sameNameAndAttrs(elem))
			return false;
		return matchChildren(elem, ignoreValues, true);
	}

	public boolean sameNameAndAttrs(XmlElement elem) {
		// The qName is compared ignoring case.
		if (!getQName().equalsIgnoreCase(elem.getQName()))
			return false;

		// both must have the same number of attributes, not counting mf-merge-control;
		// otherwise they do not match.
		if (countMatchAttrs(this) != countMatchAttrs(elem))
			return false;
		if (elem.getAttributes() == null)
			return true;

		// The counts already match, so checking each of elem's attributes against this node covers
		// both sides. Attributes are looked up by local name.
		for (Iterator iter = elem.getAttributes().iterator(); iter.hasNext();) {
			XmlAttribute attr = (XmlAttribute) iter.next();
			if (attr.getName().equalsIgnoreCase("mf-merge-control"))
				continue;

			XmlAttribute attr2 = getAttribute(attr.getName());
			if (attr2 == null)
				return false;
			if (!TextUtils.equalsNullSafe(attr.getValue(), attr2.getValue()))
				return false;
		}

		return true;
	}

	private static int countMatchAttrs(XmlElement e) {
		int n = 0;
		if (e.getAttributes() == null)
			return n;
		for (Iterator iter = e.getAttributes().iterator(); iter.hasNext();) {
			XmlAttribute attr = (XmlAttribute) iter.next();
			if (!attr.getName().equalsIgnoreCase("mf-merge-control"))
				n++;
		}
		return n;
	}

	/**
	 * Children are compared by position, so order matters. Names, attributes, values and
	 * grandchildren are checked at each level.
	 */
	private boolean matchChildren(XmlElement elem, boolean ignoreValues,
			boolean compareAttributes) {
		// Check if both children are null, then the match succeeded since there are no
		// child nodes to match.
		if (getChildren() == null) {
			// ignoreValues only lets a childless node match whatever children elem has.
			if (ignoreValues)
				return true;
			if (elem.getChildren() == null)
				return true;
			return false;
		} else if (elem.getChildren() == null) {
			return false;
		}

		if (getChildren().size() != elem.getChildren().size())
			return false;

		List sourceChildren = getChildren();
		List targetChildren = elem.getChildren();
		for (int i = 0; i < sourceChildren.size(); i++) {
			XmlElement sourceChild = (XmlElement) sourceChildren.get(i);
			XmlElement targetChild = (XmlElement) targetChildren.get(i);

			// if the two are the same, then continue, otherwise, fail
			if (!sourceChild.nameEquals(targetChild.getName()))
				return false;

			// Unlike sameNameAndAttrs, child attributes are compared position by position with
			// equals, and mf-merge-control is not skipped.
			if (compareAttributes) {
				List sourceAttrs = sourceChild.getAttributes();
				List targetAttrs = targetChild.getAttributes();
				if (sourceChild.getAttributes() == null) {
					if (targetChild.getAttributes() != null)
						return false;
				} else {
					if (targetChild.getAttributes() == null) {
						return false;
					}
					if (sourceAttrs.size() != targetAttrs.size())
						return false;
					for (int i2 = 0; i2 < sourceAttrs.size(); i2++) {
						XmlAttribute a1 = (XmlAttribute) sourceAttrs.get(i2);
						XmlAttribute a2 = (XmlAttribute) targetAttrs.get(i2);
						if (!a1.equals(a2))
							return false;
					}
				}
			}

			// Values are compared as display strings.
			if (!TextUtils.equalsNullSafe(sourceChild.getValue(), targetChild.getValue()))
				return false;
			if (!sourceChild.matchChildren(targetChild, ignoreValues, true)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Merge this node with the given node. The data of the node of <b>this </b> is
	 * updated with the data of the given node and re-arranged so that it complies to the
	 * data of the given node, at all levels below this node.
	 */
	public void mergeFrom(XmlElement elementToMerge) {
		checkWritable();
		if (elementToMerge == null)
			return;

		// update this node's value with the value of the element to merge
		setValue(elementToMerge.getValue());

		// This node's value was overwritten above, even with null. If elementToMerge has no
		// children, this node keeps its own.
		if (elementToMerge.getChildren() == null)
			return;

		// With no children of its own, this node takes every child of elementToMerge by reference,
		// not as a copy.
		if (getChildren() == null) {
			for (Iterator iter = elementToMerge.getChildren().iterator(); iter.hasNext();) {
				XmlElement childToMerge = (XmlElement) iter.next();
				addChild(childToMerge);
			}
			return;
		}

		// The snapshot keeps children appended during the loop from becoming merge targets. Each
		// existing child is nulled once merged, so it absorbs at most one peer. For example, own
		// children a, a merged with a, a, a: two are merged and the third is appended.
		Vector myChildren = new Vector(getChildren());
		for (Iterator iter = elementToMerge.getChildren().iterator(); iter.hasNext();) {
			XmlElement childToMerge = (XmlElement) iter.next();
			boolean childMerged = false;
			int mergeMode = childToMerge.getMergeMode();
			if (mergeMode != 1) {
				// if the merge mode directive is add, then do not seek any
				// matches, just add this node in.
				// Otherwise (mode equals 1, the default), search for any potential
				// peers to merge with.
			} else {
				for (int i = 0; i < myChildren.size(); i++) {
					XmlElement myChild = (XmlElement) myChildren.get(i);
					if (myChild == null) {
						continue;
					}

					if (myChild.sameNameAndAttrs(childToMerge)) {
						myChild.mergeFrom(childToMerge);
						myChildren.set(i, null); // flag as processed.
						childMerged = true;
						break;
					} else {
						continue;
					}
				}
			}

			// Unmatched and "add" children are appended at the end by reference.
			if (!childMerged) {
				addChild(childToMerge);
			}
		}
	}

	/**
	 * Returns merge mode for this node from it's mf-merge-control attribute: 2 for
	 * "add", otherwise 1.
	 */
	public int getMergeMode() {
		// Only "add" gives 2, compared ignoring case. "replace", any other value or a missing
		// attribute gives 1.
		int result = 1;

		XmlAttribute mergeCntrl = getAttribute("mf-merge-control");
		if (mergeCntrl == null)
			return result;

		if (mergeCntrl.getValue().equalsIgnoreCase("add")) {
			result = 2;
		} else if (mergeCntrl.getValue().equalsIgnoreCase("replace")) {
			result = 1;
		}

		return result;
	}

	/**
	 * Removes any mf-merge-control attributes embedded in this document
	 */
	public void stripMergeControl() {
		// Recurses over the whole subtree.
		checkWritable();
		XmlAttribute mergeCntrl = getAttribute("mf-merge-control");
		if (mergeCntrl != null) {
			removeAttribute(mergeCntrl);
		}

		if (getChildren() == null)
			return;
		for (Iterator iter = getChildren().iterator(); iter.hasNext();) {
			XmlElement child = (XmlElement) iter.next();
			child.stripMergeControl();
		}
	}

	public void setQualifiedName(String qualifiedName) {
		checkWritable();
	
		// Splits at the first colon: "xyz:a" gives name "a" and qualified name "xyz:a".
		int colon = qualifiedName.indexOf(':');

		// an element without a namespace prefix, use the given qName as is.
		if (colon == -1) {
			this.name = qualifiedName;
			this.qualifiedName = qualifiedName;
		}
	
		// There is a namespace and prefix declared in the name
		else {
			// The canonical name of this node: without the namespace
			this.name = qualifiedName.substring(colon + 1);
	
			// Leave the prefix on the element as in the original document, e.g. "xyz:a"
			this.qualifiedName = qualifiedName;
		}
	}

	/** Same as @c setQualifiedName */
	public void setName(String name) {
		setQualifiedName(name);
	}

	private static PathStep2 parsePathStep(String pathStep) {
		try {
			PathStep2 result = new PathStep2();
			result.name = pathStep;
	
			// find the name that is not [ and the predicates inside []
			int beginSlash = result.name.indexOf("[");
			// The predicate runs from the first '[' to the final character, which must be ']'.
			if (beginSlash != -1) {
	
				result.hasPredicate = true;
	
				// Extract the predicates
				if (!result.name.endsWith("]")) {
					throw new XmlDoc.ExInvalidPathSyntax(pathStep, "missing closing ]");
				}
	
				String predicate = result.name.substring(beginSlash + 1, result.name.length() - 1);
				result.name = result.name.substring(0, beginSlash);
	
				// Now that we have both the name and predicate, parse the predicate.
	
				// this refers to an attribute inside the child element
				if (predicate.startsWith("@")) {
					parsePredicate(result, predicate.substring(1));
				}
	
				// The predicate is just a number or a child value match
				else {
					// An all-digit predicate is an index. Anything else is read as name='value',
					// with the name moved to childName.
					boolean number = true;
					for (int i = 0; i < predicate.length(); i++) {
						if (!Character.isDigit(predicate.charAt(i))) {
							number = false;
							break;
						}
					}
	
					if (number) {
						result.index = Integer.parseInt(predicate);
					} else {
						parsePredicate(result, predicate);
						result.childName = result.attrName;
						result.attrName = null;
					}
				}
			}
	
			// Tested after the predicate is cut off, so a colon inside a predicate does not count.
			if (result.name.indexOf(':') != -1) {
				result.hasNamespace = true;
			}

			return result;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static void parsePredicate(PathStep2 component, String predicate)
			throws XmlDoc.ExInvalidPathSyntax {
		// Splits at the first '=', so the value may itself contain '='. Quotes are required and
		// stripped: "id='7'" gives id and 7.
		int equalSign = predicate.indexOf('=');
		if (equalSign == -1)
			throw new XmlDoc.ExInvalidPathSyntax(predicate,
					"missing equality (=). Expected name='value'");
	
		component.attrName = predicate.substring(0, equalSign);
		component.attrValue = predicate.substring(equalSign + 1);
	
		// The attribute value is a string and therefore is quoted.
		if (!component.attrValue.startsWith("'") || !component.attrValue.endsWith("'"))
			throw new XmlDoc.ExInvalidPathSyntax(predicate,
					"value is not quoted. Expected name='value'");
		if (component.attrValue.length() >= 2) {
			component.attrValue = component.attrValue.substring(1, component.attrValue
					.length() - 1);
		}
	}

	private XmlElement findFirstMatch(PathStep2 component) {
		List matches = findMatches(component, 1);
		if (matches == null)
			return null;
		return (XmlElement) matches.get(0);
	}

	/**
	 * Callers must ensure children is non-null. Names match ignoring case, by qualified name when
	 * the step has a prefix. Returns at most maxCapacity matches, or null when there are none.
	 */
	private List findMatches(PathStep2 component, int maxCapacity) {
		List result = null;
		// if there is no name to match on, and the index is specified, use children
		// directly
		if (component.name == null && component.index != -1) {
			if (component.index < children.size()) {
				List list = new ArrayList(1);
				list.add(children.get(component.index));
				return list;
			} else {
				return null;
			}
		}
	
		int foundCount = 0;
		for (int i = 0; i < children.size(); i++) {
			XmlElement currChild = (XmlElement) children.get(i);
	
			boolean nameMatches = false;
			if (component.hasNamespace) {
				nameMatches = currChild.getQName().equalsIgnoreCase(component.name);
			} else {
				nameMatches = currChild.getName().equalsIgnoreCase(component.name);
			}
	
			if (nameMatches) {
				boolean matches = false;
				if (component.attrName != null) {
					// match any number of elements that have the given attribute name
					// and
					// match optionally what the value of the attribute is.
					XmlAttribute attr = currChild.getAttribute(component.attrName);
					// The attribute name is looked up ignoring case, but its value must match
					// exactly.
					if (attr != null) {
						if (component.attrValue == null
								|| attr.getValue().equals(component.attrValue)) {
							matches = true;
						}
					}
				} else if (component.childName != null) {
					if (component.childName.equals(".")) {
						if (component.attrValue == null) {
							matches = true;
						} else if (currChild.getValue() != null
								&& currChild.getValue().equals(component.attrValue)) {
							matches = true;
						}
					} else {
						// Matches when any direct child with that local name, compared ignoring
						// case, has exactly the given value.
						List queries = currChild.getChildren();
						if (queries != null) {
							for (int i2 = 0; i2 < queries.size(); i2++) {
								XmlElement query = (XmlElement) queries.get(i2);
								if (query.getName().equalsIgnoreCase(component.childName)) {
									if (component.attrValue == null) {
										matches = true;
									} else {
										if (query.getValue() != null
												&& query.getValue().equals(
														component.attrValue)) {
											matches = true;
										}
									}
								}
							}
						}
					}
				} else if (component.index != -1) {
					// The index is zero-based and counts only name-matching children: with
					// children a, b, a, the step a[1] picks the third child.
					if (component.index == foundCount++) {
						matches = true;
					}
				} else {
					// no predicate, the name match is enough.
					matches = true;
				}
	
				if (matches) {
					if (result == null) {
						// Preallocates at most 16 slots.
						if (maxCapacity <= 16)
							result = new ArrayList(maxCapacity);
						else
							// no need to hoard large amont of memory if we may not fill
							// the array
							result = new ArrayList();
					}
	
					result.add(currChild);
					if (result.size() >= maxCapacity)
						break; // we have the number we wanted.
				}
			}
		}
	
		return result;
	}

	private void setParent(XmlElement parent) {
		// Checks the child itself, so attaching or detaching a read-only element throws.
		checkWritable();
		this.parent = parent;
	}

	/**
	 * Throw an exception if this node is immutable.
	 * 
	 * @see XmlElement#readOnly
	 */
	private void checkWritable() {
		if (readOnly)
			throw new XmlDoc.ExReadOnly(this);
	}

	/** Rethrows any throwable, including checked ones, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites and the cast is erased, so checked
		// throwables leave unchanged. The return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
