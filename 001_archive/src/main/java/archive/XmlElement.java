package archive;

import arc.dtype.DataTypeFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Provides a class representation of an XML element. Supports searching and adding/removing of
 * attributes and child elements.
 */
public class XmlElement extends Identifiable {
	private ArrayList children = null;
	private ArrayList attributes = null;
	private XmlElement parent;
	private String localName;
	private String qualifiedName;
	Object value;
	private boolean flagged;
	private boolean readOnly;

	public XmlElement(String name) {
		parent = null;
		setName(name);
		value = null;
		flagged = false;
	}

	/**
	 * Creates a new element with the given name and value.
	 * 
	 * @param name
	 *            fully-qualified name of this element
	 * @param v
	 *            value of this element
	 */
	public XmlElement(String name, Object v) {
		parent = null;
		setName(name);
		value = v;
		flagged = false;
	}

	/** Makes a deep copy of this element */
	public XmlElement copy() {
		// The current value is passed as the second constructor argument, so the copy keeps this
		// element's value; flags and read-only state start fresh.
		XmlElement newElem = new XmlElement(getQualifiedName(), getNamespace());
		if (attributes != null) {
			Iterator itr = attributes.iterator();
			while (itr.hasNext()) {
				XmlAttribute attr = (XmlAttribute) itr.next();
				// Each attribute is rebuilt from its full name and value, so the copy shares no
				// attribute objects with this element.
				newElem.addAttribute(new XmlAttribute(attr.getFullName(), attr
						.getNamespace()));
			}
		}
		if (children != null) {
			Iterator itr = children.iterator();
			while (itr.hasNext()) {
				XmlElement child = (XmlElement) itr.next();
				newElem.addChild(child.copy());
			}
		}
		return newElem;
	}

	/**
	 * Clears all child and attribute entries from this element. The element remains
	 * otherwise unchanged.
	 */
	public void clear() {
		if (children != null) {
			children.clear();
		}
		if (attributes != null) {
			attributes.clear();
		}
	}

	/** Returns <code>true</code> if this element is a root of a document */
	public boolean isRoot() {
		if (getParent() == null) {
			return true;
		}
		return false;
	}

	/** Returns a reference to the XML parent for this element */
	public XmlElement getParent() {
		return parent;
	}

	/**
	 * Returns the unqualified name of this element.
	 */
	@Override
	public String getName() {
		return localName;
	}

	/*
	 * Returns a string describing this element - both path and attributes.
	 */
	public String nameWithAttributes() {
		String desc;
		desc = getQualifiedName();
		if ((attributes != null) && (attributes.size() > 0)) {
			desc += "[";
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0) {
					desc += " and ";
				}
				XmlAttribute att = (XmlAttribute) attributes.get(i);
				desc += "@" + att.getName() + "='"
						+ StringEscapes.escape(att.getNamespace())
						+ "'";
			}
			desc += "]";
		}
		return desc;
	}

	/**
	 * Returns a path string for this element. The path is relative to the root element of
	 * the XML document and uses forward-slash delimiters.
	 * 
	 * @return the path for this element
	 */
	@Override
	public String getLocalName() {
		return buildPath(null);
	}

	private String buildPath(XmlElement limit) {
		String desc = nameWithAttributes();
		if (isRoot()) {
			return desc;
		} else {
			// The root element's name is not part of the path.
			if (getParent().isRoot()) {
				return desc;
			}
			if (this == limit) {
				return desc;
			}
			return (getParent().buildPath(limit) + "/" + desc);
		}
	}

	/**
	 * Returns the qualified name (namespace and local name) of the element.
	 */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Provides a way to print this element. Only returns path and attributes.
	 * 
	 * @return A string describing this element.
	 */
	public String describe() {
		String desc;
		desc = getQualifiedName();
		if ((attributes != null) && (attributes.size() > 0)) {
			desc += "[";
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0) {
					desc += ", ";
				}
				XmlAttribute att = (XmlAttribute) attributes.get(i);
				desc += att.getName() + "=" + att.getNamespace();
			}
			desc += "]";
		}
		return desc;
	}

	public boolean hasValue() {
		if (value == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the string value associated with this element.
	 */
	@Override
	public String getNamespace() {
		return formatValue((ElementDefinition) null);
	}

	/**
	 * Return a Java representation of the value using the given DTD definition
	 * 
	 * @param def
	 *            The DTD definition for this element.
	 */
	public String formatValue(ElementDefinition def) {
		if (value == null) {
			return null;
		}
		if (def == null) {
			return DataTypeFactory.toDisplayString(value);
		}
		// Any failure in the typed formatter, including runtime errors, falls back to the plain
		// display string.
		try {
			return def.getType().format2(value);
		} catch (Throwable t) {
			// If the stored value is not compatible with the given definition, then we
			// return the base stored value as a string.
			return DataTypeFactory.toDisplayString(value);
		}
	}

	/**
	 * An "internal flag" allowing callers to "stash" a flag value in this element for use
	 * by pluggins, etc.
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/*
	 * Prints this element as XML including attributes without extra whitespacing.
	 * 
	 * @return This element and its children as an XML tree expressed as a string.
	 */
	@Override
	public String toString() {
		return toXml(true);
	}

	/**
	 * Returns this element (and all its children) in XML format, with basic whitespacing.
	 */
	public String toXml(boolean formatting) {
		return writeXml((ElementDefinition) null, formatting);
	}

	/**
	 * Returns this element along with its children as an XML element using the DTD
	 * definition for formatting cues.
	 */
	public String writeXml(ElementDefinition def, boolean formatting) {
		// The writer is released in finally so it goes back to the pool even when writing fails
		// and null is returned.
		XmlStringWriter w = WriterPool.acquire();
		try {
			w.writeNode(this, def, formatting);
			return w.getResult();
		} catch (Throwable t) {
			System.out.println("XML convert to string error: " + t.getMessage());
			t.printStackTrace();
			return null;
		} finally {
			WriterPool.release(w);
		}
	}

	/**
	 * Sets the value of this element to <code>value</code>.
	 * 
	 * @param value
	 *            The new value for this element.
	 */
	public void setValue(String value) {
		checkWritable();
		this.value = value;
	}

	/**
	 * Sets the value of this element to <code>value</code>.
	 * 
	 * @param value
	 *            The new value for this element.
	 */
	public void setValue(Object value) {
		checkWritable();
		this.value = value;
	}

	/**
	 * Returns a node using the given XPath.
	 * 
	 * @param xpathExpr
	 *            An XPath expression.
	 * @return The first matching node or null.
	 */
	public Identifiable selectNode(String xpathExpr) throws ExSyntaxError,
			XPath.ExInvalid {
		Identifiable elem = XPath.compile(xpathExpr).evaluate(this);
		return elem;
	}

	/**
	 * Returns the value of the first node that matches the search criteria.
	 * 
	 * @param xpathExpr
	 *            An XPath expression.
	 * @return The first matching node's value as a string.
	 */
	public String selectValue(String xpathExpr) throws ExSyntaxError,
			XPath.ExInvalid {
		Identifiable node = selectNode(xpathExpr);
		if (node == null) {
			return null;
		} else {
			return node.getNamespace();
		}
	}

	public String selectText(String xpathExpr) throws ExSyntaxError,
			XPath.ExInvalid {
		return selectValue(xpathExpr);
	}

	public String selectValueOr(String xpathExpr, String ifNull)
			throws ExSyntaxError, XPath.ExInvalid {
		String val = selectValue(xpathExpr);
		if (val == null) {
			val = ifNull;
		}
		return val;
	}

	/**
	 * Returns the first element that matches the search criteria as a boolean.
	 * 
	 * @param xpathExpr
	 *            An XPath expression.
	 * @return The first matching element's value as a boolean.
	 */
	public boolean selectBoolean(String xpathExpr) {
		try {
			String str = selectValue(xpathExpr);
			try {
				// A null value, when nothing matches, goes to the parser; any parse failure is
				// reported with the path and the offending value.
				return BooleanType.parseBoolean(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a boolean.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * See selectBoolean() - this adds a default value so you don't have to worry about
	 * null.
	 */
	public boolean selectBooleanOr(String xpathExpr, boolean ifNull) {
		try {
			String str = selectValue(xpathExpr);
			if (str == null) {
				return ifNull;
			}
			try {
				return BooleanType.parseBoolean(str, ifNull);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a boolean.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns the first matching value as an integer, or <code>ifNull</code> if there is
	 * none.
	 */
	public int selectInt(String xpathExpr, int ifNull) {
		try {
			String str = selectValue(xpathExpr);
			if (str == null) {
				return ifNull;
			}
			try {
				return DateType2.parseInt(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not an integer.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public long getLong() {
		try {
			try {
				return LongParser.parse(getNamespace());
			} catch (Throwable t) {
				throw new Exception("Element " + getName() + " (value="
						+ getNamespace() + ") is not a long integer.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public long selectLong(String xpathExpr) {
		try {
			String str = selectValue(xpathExpr);
			try {
				return LongParser.parse(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a long integer.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public long selectLongOr(String xpathExpr, long ifNull) {
		try {
			String str = selectValue(xpathExpr);
			if (str == null) {
				return ifNull;
			}
			try {
				return LongParser.parse(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a long integer.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public double selectDouble(String xpathExpr) {
		try {
			String str = selectValue(xpathExpr);
			try {
				return DoubleType.parseDouble(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a double-precision floating"
						+ " point number.");
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns the date that matches the search criteria or null.
	 * 
	 * @param xpathExpr
	 *            An XPath expression.
	 * @return The first matching element's value as a date.
	 */
	public Date selectDate(String xpathExpr) {
		try {
			String str = selectValue(xpathExpr);
			if (str == null) {
				return null;
			}
			try {
				return DateType.parseDate(str);
			} catch (Throwable t) {
				throw new Exception("XPath " + xpathExpr + " (value=" + str
						+ ") is not a recognized date: " + t.getMessage());
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns all nodes that match the search criteria.
	 * 
	 * @param xpathExpr
	 *            An XPath expression.
	 * @return The matching nodes.
	 */
	public Collection selectNodes(String xpathExpr) throws ExSyntaxError,
			XPath.ExInvalid {
		return selectNodesOpt(xpathExpr, false);
	}

	private Collection selectNodesOpt(String xpathExpr, boolean condense)
			throws ExSyntaxError, XPath.ExInvalid {
		Collection nodesOpt = XPath.compile(xpathExpr).evaluate(this, condense);
		return nodesOpt;
	}

	/**
	 * Returns all children of this element that have <code>name</code> as their name or
	 * <code>null</code> if none.
	 * 
	 * @param name
	 *            The name of the child(ren) to find.
	 * @return An ArrayList of XmlElement objects or null.
	 */
	public Collection getChildrenNamed(String name) {
		if (children == null) {
			return null;
		}
		List hits = null;
		// The colon rule matches getAttribute, but here names compare case-sensitively.
		boolean hasNs = name.indexOf(':') != -1;
		for (int i = 0; i < children.size(); i++) {
			XmlElement elem = (XmlElement) children.get(i);
			if (hasNs) {
				if (elem.getQualifiedName().equals(name)) {
					if (hits == null) {
						hits = new ArrayList();
					}
					hits.add(elem);
				}
			} else {
				if (elem.getName().equals(name)) {
					if (hits == null) {
						hits = new ArrayList();
					}
					hits.add(elem);
				}
			}
		}
		return hits;
	}

	/**
	 * Finds an element by using <code>xpathExpr</code>.
	 * 
	 * @param xpathExpr
	 *            The path of the element to get, relative to this element.
	 * @return An XmlElement object representing the element at the end of the xpath or
	 *         null if it cannot be found.
	 */
	public XmlElement findElement(String xpathExpr) {
		return resolvePath(xpathExpr, false);
	}

	private XmlElement resolvePath(String xpath, boolean create) {
		String step = XPath.normalize(xpath);
		int pos = step.indexOf('/');
		String remaining;
		if (pos == -1) {
			remaining = null;
		} else {
			remaining = step.substring(pos + 1);
			step = step.substring(0, pos);
		}

		XmlElement curElem = null;
		ElementPathStep pathInfo = parseStep(step);

		if (step.equals(".")) {
			curElem = this;
		} else {
			if (children != null) {
				curElem = findFirst(pathInfo);
			}
			// Create the missing element when asked to, unless the step has a predicate.
			if ((curElem == null) && create && !pathInfo.hasPredicate) {
				if (children == null) {
					// A single-slot list, since paths created this way usually add one child at a
					// time.
					children = new ArrayList(1);
				}
				curElem = new XmlElement(pathInfo.name);
				curElem.setParent(this);
				children.add(curElem);
			}
		}
		// Recurse along the path if a path remains.
		if ((curElem != null) && (remaining != null)) {
			// Each remaining step is resolved relative to the element just found or created, so
			// with create set a whole chain like "a/b/c" is built in one call.
			curElem = curElem.resolvePath(remaining, create);
		}
		return curElem;
	}

	/** Returns this element's children as a list, or null */
	public List getChildren() {
		return children;
	}

	/** Returns the indexed child of this element */
	public XmlElement getChild(int index) {
		if (children == null) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return (XmlElement) children.get(index);
	}

	public List selectList(String xpathExpr) throws ExSyntaxError,
			XPath.ExInvalid {
		XPath path = XPath.compile(xpathExpr);
		return path.selectAll(this);
	}

	/**
	 * Returns the attribute with the given name or null.
	 * 
	 * @param attName
	 *            The name of the attribute to locate.
	 * @return An XmlAttribute object or null.
	 */
	public XmlAttribute getAttribute(String attName) {
		if (attributes == null) {
			return null;
		}
		// A name containing ':' is compared to the prefixed full name, otherwise to the local
		// name, so "x:id" and "id" can find different attributes.
		boolean hasNs = attName.indexOf(':') != -1;
		Iterator itr = attributes.iterator();
		while (itr.hasNext()) {
			XmlAttribute att = (XmlAttribute) itr.next();
			if (hasNs) {
				if (att.getFullName().equalsIgnoreCase(attName)) {
					return att;
				}
			} else {
				if (att.getName().equalsIgnoreCase(attName)) {
					return att;
				}
			}
		}
		return null;
	}

	/** Returns all attributes of this element or null */
	public List getAttributes() {
		return attributes;
	}

	/** Adds a child to this element */
	public void addChild(XmlElement elem) {
		checkWritable();
		if (elem == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList(4);
		}
		children.add(elem);
		elem.setParent(this);
	}

	/** Adds all elements within the provided collection to this element */
	public void addChildren(Collection v) {
		checkWritable();
		if (v == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList(v.size());
		}
		Iterator itr = v.iterator();
		while (itr.hasNext()) {
			XmlElement elem = (XmlElement) itr.next();
			elem.setParent(this);
			children.add(elem);
		}
	}

	public void appendChildrenFrom(XmlElement from) {
		checkWritable();
		if (from == null) {
			return;
		}
		Collection v = from.getChildren();
		if (v == null) {
			return;
		}
		Iterator itr = v.iterator();
		while (itr.hasNext()) {
			XmlElement elem = (XmlElement) itr.next();
			addChild(elem);
		}
	}

	/**
	 * Adds the provided attribute to this element.
	 * 
	 * @param att
	 *            The new attribute.
	 * @return This method does not return a value. It throws an exception if the
	 *         attribute is already a part of this element.
	 */
	public void addAttribute(XmlAttribute att) {
		checkWritable();
		if (attributes == null) {
			attributes = new ArrayList(2);
		} else {
			// Duplicates are checked by full name, case-insensitively, as getAttribute matches.
			if (getAttribute(att.getFullName()) != null) {
				throw new IllegalArgumentException("Attribute "
						+ att.getName()
						+ " has already been added to the element "
						+ getName());
			}
		}
		attributes.add(att);
		att.setParent(this);
	}

	/**
	 * Removes the given attribute from this element.
	 * 
	 * @param att
	 *            The old attribute.
	 */
	public void removeAttribute(XmlAttribute att) {
		checkWritable();
		if (attributes == null) {
			return;
		}
		Iterator itr = attributes.iterator();
		while (itr.hasNext()) {
			XmlAttribute a = (XmlAttribute) itr.next();
			if (att.equals(a)) {
				itr.remove();
				a.setParent((XmlElement) null);
				return;
			}
		}
	}

	public boolean removeChild(XmlElement test) {
		checkWritable();
		if (children == null) {
			return false;
		}
		Iterator itr = children.iterator();
		while (itr.hasNext()) {
			XmlElement elem = (XmlElement) itr.next();
			// Removes the first child whose name and attributes equal those of the test element;
			// values and children are not compared.
			if (test.matchesHeader(elem)) {
				itr.remove();
				// Detach the removed element.
				elem.setParent(null);
				return true;
			}
		}
		return false;
	}

	public boolean removeChildInstance(XmlElement test) {
		checkWritable();
		if (children == null) {
			return false;
		}
		Iterator itr = children.iterator();
		while (itr.hasNext()) {
			XmlElement elem = (XmlElement) itr.next();
			if (test == elem) {
				itr.remove();
				// Detach the removed element.
				elem.setParent(null);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		// Only elements can be equal; hashCode agrees through the case-insensitive name.
		if (!(obj instanceof XmlElement)) {
			return false;
		}
		return matches((XmlElement) obj);
	}

	@Override
	public int hashCode() {
		int h = 0;
		String name = getQualifiedName();
		for (int i = 0; i < name.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
		}
		return h;
	}

	/**
	 * Compares this element with the other element (and recursively its children). Only
	 * element names, attributes, values and children are checked.
	 * 
	 * @param elem
	 *            The reference element to compare.
	 * @return true if they match; false if not.
	 */
	public boolean matches(XmlElement elem) {
		return matchesDeep(elem, false);
	}

	public boolean matchesDeep(XmlElement elem, boolean includeMissingChildren) {
		if (!matchesHeader(elem)) {
			return false;
		}
		return matchesChildren(elem, includeMissingChildren, true);
	}

	/**
	 * Compares only the name and attributes of this element with the other element,
	 * ignoring the merge control attribute.
	 */
	public boolean matchesHeader(XmlElement elem) {
		if (!getQualifiedName().equalsIgnoreCase(elem.getQualifiedName()))
			return false;
		// If the other has no attributes, they are equal only if this has none besides the
		// merge control either.
		if (elem.getAttributes() == null) {
			if (countHeaderAttributes(getAttributes()) == 0) {
				return true;
			} else {
				return false;
			}
		}
		if (getAttributes() == null) {
			return countHeaderAttributes(elem.getAttributes()) == 0;
		}
		if (countHeaderAttributes(getAttributes()) != countHeaderAttributes(elem.getAttributes())) {
			return false;
		}
		Iterator itr = elem.getAttributes().iterator();
		while (itr.hasNext()) {
			XmlAttribute a = (XmlAttribute) itr.next();
			// The merge control attribute is skipped here and in the counts above.
			if (!a.getName().equalsIgnoreCase("mf-merge-control")) {
				XmlAttribute thisAttr = getAttribute(a.getName());
				if (thisAttr == null) {
					return false;
				}
				if (!StringEscapes.equalsNullSafe(a.getNamespace(),
						thisAttr.getNamespace())) {
					return false;
				}
			}
		}
		return true;
	}

	private static int countHeaderAttributes(List atts) {
		if (atts == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < atts.size(); i++) {
			if (!((XmlAttribute) atts.get(i)).getName().equalsIgnoreCase("mf-merge-control")) {
				count++;
			}
		}
		return count;
	}

	private boolean matchesChildren(XmlElement elem,
			boolean includeMissingChildren, boolean includeAttributes) {
		if (getChildren() == null) {
			// With includeMissingChildren, an element without children matches any counterpart,
			// which lets a sparse template match a fuller tree.
			if (includeMissingChildren) {
				return true;
			}
			if (elem.getChildren() == null) {
				return true;
			}
			return false;
		}
		if (elem.getChildren() == null) {
			return false;
		}
		if (getChildren().size() != elem.getChildren().size()) {
			return false;
		}
		List myKids = getChildren();
		List theirKids = elem.getChildren();
		for (int i = 0; i < myKids.size(); i++) {
			XmlElement my = (XmlElement) myKids.get(i);
			XmlElement their = (XmlElement) theirKids.get(i);
			// Children are compared in order by position, so the same children in a different
			// order do not match.
			if (!my.isNamed(their.getName())) {
				return false;
			}
			if (includeAttributes) {
				List myAtts = my.getAttributes();
				List theirAtts = their.getAttributes();
				if (my.getAttributes() == null) {
					if (their.getAttributes() != null) {
						return false;
					}
				} else {
					if (their.getAttributes() == null) {
						return false;
					}
					if (myAtts.size() != theirAtts.size()) {
						return false;
					}
					for (int j = 0; j < myAtts.size(); j++) {
						XmlAttribute myAtt = (XmlAttribute) myAtts.get(j);
						XmlAttribute theirAtt = (XmlAttribute) theirAtts.get(j);
						if (!myAtt.equals(theirAtt)) {
							return false;
						}
					}
				}
			}
			if (!StringEscapes.equalsNullSafe(my.getNamespace(), their
					.getNamespace())) {
				return false;
			}
			if (!my.matchesChildren(their, includeMissingChildren, true)) {
				return false;
			}
		}
		return true;
	}

	public void mergeFrom(XmlElement elem) {
		checkWritable();
		if (elem == null) {
			return;
		}
		// The value is replaced even when the incoming value is null.
		setValue(elem.getNamespace());
		if (elem.getChildren() == null) {
			return;
		}
		if (getChildren() == null) {
			Iterator itr = elem.getChildren().iterator();
			while (itr.hasNext()) {
				XmlElement child = (XmlElement) itr.next();
				// Incoming children are moved, not copied: addChild reparents them to this element
				// while they stay in the source's list.
				addChild(child);
			}
			return;
		}

		// Existing children that are still available to be merged into; merged ones are
		// set to null.
		Vector insertList = new Vector(getChildren());

		Iterator itr = elem.getChildren().iterator();
		while (itr.hasNext()) {
			XmlElement fromChild = (XmlElement) itr.next();
			boolean doInsert = true;
			// Only mode 1 (replace) tries to merge into an existing child; mode 2 (add) always
			// appends the incoming child as a new entry.
			if (fromChild.getMergeMode() == 1) {
				// Do not check lists if add.
				for (int i = 0; i < insertList.size(); i++) {
					XmlElement toElem = (XmlElement) insertList.get(i);
					if (toElem != null) {
						// Merge into the first matching existing child.
						if (toElem.matchesHeader(fromChild)) {
							doInsert = false;
							toElem.mergeFrom(fromChild);
							// Each existing child absorbs at most one incoming child, so two
							// incoming children with the same header merge into two different
							// existing ones, or the second is appended.
							insertList.set(i, null);
							break;
						}
					}
				}
			}
			if (doInsert) {
				addChild(fromChild);
			}
		}
	}

	/** Returns 1 for replace (the default) or 2 for add */
	public int getMergeMode() {
		int mergeMode = 1;
		XmlAttribute mergeAtt = getAttribute("mf-merge-control");
		if (mergeAtt != null) {
			// Any value other than "add", including "replace" or unknown text, leaves the default
			// mode 1.
			if (mergeAtt.getNamespace().equalsIgnoreCase("add")) {
				mergeMode = 2;
			} else if (mergeAtt.getNamespace().equalsIgnoreCase("replace")) {
			}
		}
		return mergeMode;
	}

	/**
	 * Removes the merge control attribute from this element and all its descendants.
	 */
	public void stripMergeControl() {
		checkWritable();
		XmlAttribute mergeAtt = getAttribute("mf-merge-control");
		if (mergeAtt != null) {
			removeAttribute(mergeAtt);
		}
		if (getChildren() != null) {
			Iterator itr = getChildren().iterator();
			while (itr.hasNext()) {
				XmlElement child = (XmlElement) itr.next();
				child.stripMergeControl();
			}
		}
	}

	/**
	 * Sets the name of this element.
	 * 
	 * @param name
	 *            The new name of the element.
	 * @return This method does not return a value.
	 */
	public void setName(String name) {
		checkWritable();
		// Everything after the first colon becomes the local name, so "a:b:c" has local name
		// "b:c".
		int colon = name.indexOf(':');
		if (colon == -1) {
			localName = name;
			qualifiedName = name;
		} else {
			localName = name.substring(colon + 1);
			qualifiedName = name;
		}
	}

	/** Parses this step for predicates into root attName, attValue members */
	private static ElementPathStep parseStep(String step) {
		try {
			ElementPathStep pathInfo = new ElementPathStep();
			pathInfo.name = step;
			int nameEnd = pathInfo.name.indexOf("[");
			if (nameEnd != -1) {
				pathInfo.hasPredicate = true;
				if (!pathInfo.name.endsWith("]")) {
					throw new XmlDoc.ExInvalidPathSyntax(step,
							"missing closing ]");
				}
				int numeric = 1;
				String numericTest = pathInfo.name.substring(nameEnd + 1,
						pathInfo.name.length() - 1);
				pathInfo.name = pathInfo.name.substring(0, nameEnd);
				if (!numericTest.startsWith("@")) {
					// An empty predicate "[]" passes this loop as numeric, and Integer.parseInt
					// then throws on the empty string.
					for (int i = 0; i < numericTest.length(); i++) {
						if (!Character.isDigit(numericTest.charAt(i))) {
							numeric = 0;
							break;
						}
					}
					if (numeric == 1) {
						pathInfo.index = Integer.parseInt(numericTest);
					} else {
						// Any predicate that is not all digits and does not start with '@' is
						// parsed as name='value' and then moved to childName, so it tests a child
						// element, not an attribute.
						parsePredicate(pathInfo, numericTest);
						// Without '@', this is a predicate on a child, not on this element
						pathInfo.childName = pathInfo.attrName;
						pathInfo.attrName = null;
					}
				} else {
					parsePredicate(pathInfo, numericTest.substring(1));
				}
			}
			if (pathInfo.name.indexOf(':') != -1) {
				pathInfo.namespaced = true;
			}
			return pathInfo;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static void parsePredicate(ElementPathStep pathInfo, String str)
			throws XmlDoc.ExInvalidPathSyntax {
		int equals = str.indexOf('=');
		if (equals == -1) {
			throw new XmlDoc.ExInvalidPathSyntax(str,
					"missing equality (=). Expected name='value'");
		}
		pathInfo.attrName = str.substring(0, equals);
		pathInfo.attrValue = str.substring(equals + 1);
		if (!(pathInfo.attrValue.startsWith("'") && pathInfo.attrValue
				.endsWith("'"))) {
			throw new XmlDoc.ExInvalidPathSyntax(str,
					"value is not quoted. Expected name='value'");
		}
		// A bare '' is left quoted because the stripped form would be empty; so "a=''" compares
		// against the two quote characters.
		if (pathInfo.attrValue.length() > 2) {
			pathInfo.attrValue = pathInfo.attrValue.substring(1,
					pathInfo.attrValue.length() - 1);
		}
	}

	private XmlElement findFirst(ElementPathStep pathInfo) {
		List hits = findMatches(pathInfo, 1);
		if (hits == null) {
			return null;
		}
		return (XmlElement) hits.get(0);
	}

	private List findMatches(ElementPathStep pathInfo, int max) {
		List hits = null;

		// A null name with an index selects a child by raw position, ignoring names; an index past
		// the end yields null rather than an exception.
		if ((pathInfo.name == null) && (pathInfo.index != -1)) {
			if (pathInfo.index < children.size()) {
				hits = new ArrayList(1);
				hits.add(children.get(pathInfo.index));
			} else {
				hits = null;
			}
			return hits;
		}

		int matchIndex = 0;
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.get(i);

			boolean matches;
			if (pathInfo.namespaced) {
				matches = child.getQualifiedName().equalsIgnoreCase(
						pathInfo.name);
			} else {
				matches = child.getName().equalsIgnoreCase(pathInfo.name);
			}
			if (matches) {
				// If a predicate exists, search for it
				if (pathInfo.attrName != null) {
					XmlAttribute att = child.getAttribute(pathInfo.attrName);
					// A predicate with no value only requires the attribute to exist; otherwise
					// the attribute value must match exactly, while the attribute name itself
					// matches case-insensitively.
					if ((att == null)
							|| ((pathInfo.attrValue != null) && !att
									.getNamespace().equals(
											pathInfo.attrValue))) {
						matches = false;
					}
				} else if (pathInfo.childName != null) {
					// A child name of "." tests the candidate's own value, so "name[.='x']"
					// matches a child whose value is "x".
					if (pathInfo.childName.equals(".")) {
						matches = false;
						// Special form: look for the value of this element
						// inside []
						if (pathInfo.attrValue == null) {
							matches = true;
						} else if ((child.getNamespace() != null)
								&& child.getNamespace().equals(
										pathInfo.attrValue)) {
							matches = true;
						}
					} else {
						matches = false;
						List children = child.getChildren();
						if (children != null) {
							// Any grandchild with the given name and value is enough; the loop
							// keeps scanning after a hit, but the result stays true.
							for (int j = 0; j < children.size(); j++) {
								XmlElement childChild = (XmlElement) children
										.get(j);
								if (childChild.getName().equalsIgnoreCase(
										pathInfo.childName)) {
									if (pathInfo.attrValue == null) {
										matches = true;
									} else if ((childChild.getNamespace() != null)
											&& childChild.getNamespace()
													.equals(pathInfo.attrValue)) {
										matches = true;
									}
								}
							}
						}
					}
				} else if (pathInfo.index != -1) {
					// The index counts only children whose name matched, so "item[1]" is the
					// second matching child, not the second child overall; indexes are zero-based
					// here.
					if (pathInfo.index == matchIndex++)
						matches = true;
					else
						matches = false;
				}
			}
			if (matches) {
				if (hits == null) {
					// Small limits presize the list to the limit so a findFirst search allocates a
					// single slot.
					if (max <= 16) {
						// NOT an exact science - we just avoid all of the
						// growth hits for arrays.
						hits = new ArrayList(max);
					} else {
						hits = new ArrayList();
					}
				}
				hits.add(child);
				if (hits.size() >= max) {
					break;
				}
			}
		}
		return hits;
	}

	private void setParent(XmlElement parent) {
		checkWritable();
		this.parent = parent;
	}

	/**
	 * Every mutator calls this first, so a read-only element rejects changes, including
	 * reparenting.
	 */
	private void checkWritable() {
		if (readOnly) {
			throw new XmlDoc.ExReadOnly(this);
		}
	}

	/** Rethrows any throwable unchanged, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
