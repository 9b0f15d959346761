package archive;

import arc.dtype.XmlDocType;
import arc.xml.XmlDocDefinition;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A schema element with ordered attribute and child definitions. Children may refer back to
 * ancestors, so any walk over the tree must guard against cycles.
 */
public class ElementDefinition extends SchemaNode {
	private List attributes;
	private List elements;
	private boolean checkContent;
	private boolean nullable;
	private boolean cached;

	/**
	 * @param name
	 * @param minOccurs
	 * @param maxOccurs
	 * @throws IllegalArgumentException
	 */
	public ElementDefinition(String name, ValueType type, String nameSpace, int minOccurs, int maxOccurs) {
		super(name, type, nameSpace, minOccurs, maxOccurs);
		// Only the lower bound is checked here; the upper bound is then held to be at least that
		// lower bound.
		if (minOccurs < 0)
			throw new IllegalArgumentException("Min occurs must be in the range [0,Integer.MAX_VALUE]");
		
		if (maxOccurs < minOccurs)
			throw new IllegalArgumentException("Max occurs must be in the range [min occurs,Integer.MAX_VALUE]");
			
		this.attributes = new ArrayList(2);
		this.elements = new ArrayList(2);
		this.checkContent = true;
		this.nullable = false;
		this.cached = false;
	}
	
	/**
	 * Two elements share a name only if their names match and their attribute lists are equivalent
	 * position by position, so two same-named elements that differ in attributes can sit side by
	 * side.
	 */
	public boolean hasSameName(SchemaNode node) {
		if (!super.hasSameName(node)) {
			return false;
		}

		if (!(node instanceof ElementDefinition)) {
			return false;
		}

		ElementDefinition e = (ElementDefinition)node;
		
		if (this.attributes.size() != e.attributes.size()) {
			return false;
		}

		for (int i = 0; i < this.attributes.size(); i++) {
			if (!((AttributeParticle)this.attributes.get(i)).isEquivalent(
				(AttributeParticle)e.attributes.get(i))) {
				return false;
			}
		}

		return true;
	}
	
	public boolean isEquivalent(SchemaNode node) {
		return isEquivalent(node, new ArrayList());
	}

	private boolean isEquivalent(SchemaNode node, List visiting) {
		for (Iterator iter = visiting.iterator(); iter.hasNext(); ) {
			Object[] pair = (Object[])iter.next();
			if ((pair[0] == this) && (pair[1] == node)) {
				return true;
			}
		}
		visiting.add(new Object[] {this, node});

		if (!super.isEquivalent(node)) {
			return false;
		}

		if (!(node instanceof ElementDefinition)) {
			return false;
		}

		ElementDefinition e = (ElementDefinition)node;
		
		// Comparison is by order, so the same children declared in a different order are not
		// equivalent.
		if (this.checkContent != e.checkContent) {
			return false;
		}

		if (this.attributes.size() != e.attributes.size()) {
			return false;
		}

		if (this.elements.size() != e.elements.size()) {
			return false;
		}

		for (int i = 0; i < this.attributes.size(); i++) {
			if (!((AttributeParticle)this.attributes.get(i)).isEquivalent(
				(AttributeParticle)e.attributes.get(i))) {
				return false;
			}
		}

		// Children are compared recursively; pairs already being compared are taken as equivalent,
		// so a schema that refers back to itself ends here.
		for (int i = 0; i < this.elements.size(); i++) {
			if (!((ElementDefinition)this.elements.get(i)).isEquivalent(
				(ElementDefinition)e.elements.get(i), visiting)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * @return true if this node can be omitted
	 */
	public boolean isNullable() {
		return this.nullable;
	}
	
	/**
	 * Make this node's nullable property have the given value.  Note that setting this property
	 * will set the nullable property for all of this node's child elements as well.
	 * @param nullable
	 */
	public void setNullable(boolean nullable) {
		// Returning early when nothing changes also keeps propagateNullable from starting a walk
		// on an unchanged node.
		if (this.nullable == nullable) {
			return;
		}
		
		//this method changes the nullability of this node and all of its child nodes.  But since
		//we allow the schema to be recursive, we must track which nodes get updated, and leave
		//them alone if we have already set their flag
		propagateNullable(new HashSet(), nullable);
	}
	
	/**
	 * The set holds the children already visited; with the early return on an unchanged flag, this
	 * ends the walk on recursive schemas.
	 */
	private void propagateNullable(Set nodes, boolean nullable) {
		if (this.nullable == nullable) {
			return;
		}

		this.nullable = nullable;

		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				ElementDefinition e = (ElementDefinition)this.elements.get(i);

				//if the node is in the set, then we already processed it
				if (!nodes.contains(e)) {
					nodes.add(e);
					e.propagateNullable(nodes, nullable);
				}
			}
		}
	}
	
	public String getPath() {
		if (getParent() != null) {
			return getParent().getPath() + "/" + getName();
		}
		return getName();
	}
	
	/**
	 * @return the element referred to by the given path, or null if there is none
	 */
	public ElementDefinition getElement(String elementPath) {
		return findElement(elementPath, null);
	}

	/**
	 * Same as getElement.
	 */
	public ElementDefinition mapName(String elementPath) {
		return getElement(elementPath);
	}
	
	/**
	 * @param elementPath
	 * @param namespace
	 * @return the actual element referred to by the given path.  If no element was found
	 * for that path, null is returned.
	 */
	public ElementDefinition findElement(String elementPath, String namespace) {
		// The path is split at the first slash; for "a/b/c" this gives "a" now and "b/c" for the
		// recursive step.
		String path = null;
		String descendentPath = null;

		int elementIdx = elementPath.indexOf('/');
		if (elementIdx == -1) {
			path = elementPath;
		}
		else {
			path = elementPath.substring(0, elementIdx);
			descendentPath = elementPath.substring(elementIdx+1);
		}
		
		int pre = path.indexOf("[");
		String postelement = null;
		String postvalue = null;
		if (pre != -1) {
			// For "item[@ns='x']" the text between the brackets is "@ns='x'", and the last
			// character of the segment is taken to be the closing bracket.
			postelement = path.substring(pre + 1, path.length() - 1);
			path = path.substring(0, pre);
			
			//in case there is a predicate, parse it now
			int idx = postelement.indexOf('=');
			if (idx != -1) {
				String pbase = postelement.substring(0, idx);
				String pvalue = postelement.substring(idx + 1);
				
				//for now, we will only handle namespace predicates
				if (pbase.startsWith("@")) {
					namespace = pbase.substring(1);
					// Strips the first and last characters of the value, so "'x'" becomes x.
					postvalue = pvalue.substring(1, pvalue.length() - 1);
				}
			}
		}
		
		ElementDefinition ed = null;
		if (path.equals(".")) {
			ed = this;
		}
		else if (path.equals("..")) {
			// On a root element this gives null, so ".." from the root finds nothing.
			ed = (ElementDefinition)getParent();
		}
		else if (this.elements != null) {
			// Names match without regard to case, and the loop stops at the first match.
			for (Iterator iter = this.elements.iterator(); iter.hasNext() && (ed == null); ) {
				ElementDefinition e = (ElementDefinition)iter.next();
				if (e.getName().equalsIgnoreCase(path)) {
					ed = e;
					
					//if there is no target namespace, then we do not need to track down the namespace
					if (namespace != null) {
						AttributeParticle a = e.getAttribute(namespace);
						
						//now see if there is not an element with that namespace or
						//if the namespace in the predicate does not match.
						if ((a == null) ||
								((postvalue != null) &&
									((a.getConstraint() == null) ||
									(a.getConstraint().getValue() == null) ||
									(!a.getConstraint().getValue().equals(postvalue))))){
							// A mismatch moves the search on to the next element with the
							// matching name.
							ed = null;
						}
					}
				}
			}
		}
		
		// The descendant path is resolved from the found element, which may be this element or its
		// parent for "." and "..".
		if ((ed != null) && (descendentPath != null)) {
			ed = ed.getElement(descendentPath);
		}
		
		return ed;
	}

	/**
	 * @return the attributes
	 */
	public List getAttributes() {
		return this.attributes;
	}

	/**
	 * @param name
	 * @return the attribute with the given name, or null if there is none
	 */
	public AttributeParticle getAttribute(String name) {
		if (this.attributes != null) {
			for (Iterator iter = this.attributes.iterator(); iter.hasNext(); ) {
				AttributeParticle ap = (AttributeParticle)iter.next();
				if (ap.getName().equalsIgnoreCase(name)) {
					return ap;
				}
			}
		}
		
		return null;
	}

	/**
	 * Add an attribute particle to this element.
	 * @param ap
	 * @throws IllegalArgumentException if an attribute particle with the same name
	 * already exists
	 */
	public AttributeParticle addAttribute(AttributeParticle ap) {
		// Attribute names are unique regardless of case, because getAttribute compares without
		// regard to case.
		if (getAttribute(ap.getName()) != null) {
			throw new IllegalArgumentException(
				"The element " + getPath() + " already has a definition for attribute " + ap.getName());
		}
		// The parent is set before the attribute is added, so getPath on the attribute is valid
		// from then on.
		ap.setParent(this);
		this.attributes.add(ap);
		this.cached = false;
		return ap;
	}

	/**
	 * Same as addAttribute.
	 */
	public AttributeParticle addFormatter(AttributeParticle ap) {
		return addAttribute(ap);
	}
	private void checkDuplicateElement(ElementDefinition ed) {
		// A nullable element skips the duplicate check, so it can hold several children with the
		// same name.
		if (isNullable()) {
			return;
		}
		
		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				if (ed.hasSameName((ElementDefinition)this.elements.get(i))) {
					throw new IllegalArgumentException(
						"The element " + getPath() + " already has a definition for element (named) '" +
						ed.getName() + "'");
				}
			}
		}
	}

	/**
	 * @param ed the child element to add
	 * @return the added element
	 * @throws IllegalArgumentException if an element with the same name
	 * already exists
	 */
	public ElementDefinition addElement(ElementDefinition ed) {
		checkDuplicateElement(ed);
		ed.setParent(this);
		// A new child takes on this element's nullability, and so do its own children.
		ed.setNullable(isNullable());
		this.elements.add(ed);
		this.cached = false;
		return ed;
	}

	/**
	 * Same as addElement.
	 */
	public ElementDefinition addChild(ElementDefinition ed) {
		return addElement(ed);
	}
	
	/**
	 * Same as schema node's version, but this one catches the case of value checking and an
	 * element definition.  If the value checking is turned on, but there is no type, then this
	 * validation succeeds if the value of the element is "".
	 */
	public boolean validateValue(String value) {
		if (!isValueChecked()) {
			return true;
		}
		else if (getType() != null) {
			return super.validateValue(value);
		}
			
		// With no type, only a null or empty value passes when checking is on.
		return (value == null) || (value.length() == 0);
	}

	/**
	 * Same as the full validation, but without checking the attributes of the given element.
	 */
	public void validate(
		String path, 
		XmlElement ne, 
		boolean sc,
		boolean autofill) throws XmlDocDefinition.ExInvalidXpath, ParseException {
		// Attributes are not checked at the top level; nested elements are checked with attributes
		// by the recursive call below.
		validate(path, ne, false, sc, autofill);
	}

	/**
	 * Same as validate(String, XmlElement, boolean, boolean).
	 */
	public void validateElement(
		String path, 
		XmlElement ne, 
		boolean sc,
		boolean autofill) throws XmlDocDefinition.ExInvalidXpath, ParseException {
		validate(path, ne, sc, autofill);
	}

	/**
	 * Perform a validation on the given XmlElement using this element definition.
	 * When autofill is set, this will also update the value of the nodes in the given element to be
	 * in their normalized format and add defaults for missing nodes.
	 */
	public void validate(
		String path, 
		XmlElement ne, 
		boolean checkAttributes,
		boolean sc,
		boolean autofill) throws XmlDocDefinition.ExInvalidXpath, ParseException {
		LinkedList unused = null;

		//if we are checking the attributes, then we must have all of them
		if (checkAttributes)
		{
			unused = new LinkedList();
			
			//copy all of the elements over to the unused list
			if (ne.getAttributes() != null) {
				// Each matched attribute is taken out of this list, so whatever is left at the end
				// was never declared.
				unused.addAll(ne.getAttributes());
			}
		}
		
		//for every child of this node, we match an appropriate amount of children
		if (checkAttributes) {
			for (Iterator iter = this.attributes.iterator(); iter.hasNext(); ) {
				AttributeParticle ap = (AttributeParticle)iter.next();
				Collection nodes = takeMatchingNodes(ap.getName(), null, unused);

				//if we got nothing
				if (nodes == null) {
					// If the attribute is optional, or not required, a missing one is allowed and
					// may be filled in from its constraint.
					if ((ap.getMinOccurs() > 0) && ap.isRequired()) {
						throw new XmlDocDefinition.ExInvalidXpath(
							path, "missing attribute '" + ap.getName() + "'");
					}
					
					//no node of this type existed, so if we are putting in defaults
					//then put one in if the user supplied a default
					else if (autofill && (ap.getConstraint() != null)) {
						// The default goes through parseValue, so a default that does not parse
						// throws ParseException.
						ne.addAttribute(new XmlAttribute(ap.getName(), (ap.parseValue(ap.getConstraint().getValue()))));
					}
				}

				//make sure the correct number of children were given
				else {
					//the minimum count is only enforced for elements that have not been flagged
					if (!ne.isFlagged() && sc && (nodes.size() < ap.getMinOccurs())) {
						throw new XmlDocDefinition.ExInvalidXpath(path, "not enough attributes '" +
							ap.getName() + "': expected at least " + ap.getMinOccurs());
					}
	
					if (nodes.size() > ap.getMaxOccurs()) {
						throw new XmlDocDefinition.ExInvalidXpath(path, "too many attributes '" +
							ap.getName() + "': expected at most " + ap.getMaxOccurs());
					}
					
					//now make sure that the values are correct
					for (Iterator valIter = nodes.iterator(); valIter.hasNext(); ) {
						XmlAttribute ne2 = (XmlAttribute)valIter.next();

						//first check to see that the value is correct, if it is not then
						//the value cannot be correct
						if (!ap.validateValue(ne2.getNamespace())) {
							throw new XmlDocDefinition.ExInvalidXpath(path, "invalid value '" + ne2.getNamespace() +
								"' for attribute '" + ap.getName() + "': expected " + ap.describe() +
								": found '" + ne2.getNamespace() + "'");
						}

						if (autofill) {
							ne2.setValue(ap.parseValue(ne2.getNamespace()));
						}
					}
				}
			}
			
			//make sure that all of the elements were absorbed
			if (unused.size() > 0) {
				for (Iterator iter = unused.iterator(); iter.hasNext(); ) {
					XmlAttribute ne2 = (XmlAttribute)iter.next();

					// Namespace declarations are allowed even when the schema does not list them.
					if (!ne2.getName().startsWith("xmlns:")) {
						throw new XmlDocDefinition.ExInvalidXpath(
							path, "unexpected attribute '" + ne2.getName() + "'");
					}
				}
			}
		}

		//if we do not want to check content then we are finished
		if (!this.checkContent) {
			// With content checking off, child elements are not examined at all.
			return;
		}

		//if this element does not have any children, and has the type of instance, then we are finished
		//because instances can have child elements that are not specified by the schema
		if (this.elements.isEmpty() && (getType() != null) && getType().sameType(XmlDocType.INSTANCE)) {
			// An untyped-content element of INSTANCE type with no declared children accepts any
			// children.
			return;
		}

		//get all of the sub elements that do not match elements
		//we need to use a linked list because it allows for easy removal of elements
		//so that when we are done we can check to make
		//sure we used up all of the elements
		unused = new LinkedList();

		//copy all of the elements over to the unused list
		if (ne.getChildren() != null) {
			unused.addAll(ne.getChildren());
		}
		
		//now cycle through each child for this element definition.  If a node is found take
		//it out of our queue and deal with it
		for (Iterator iter = this.elements.iterator(); iter.hasNext(); ) {
			ElementDefinition ed = (ElementDefinition)iter.next();
			
			//if we are in a recursive node and the parent node is enforcing mincount, we want to
			//make sure that we don't try to enforce it again on the recurrsive nodes because
			//then we may do it infinitley.
			boolean checkMinCount = sc;
			
			//if we are a recurrsive node, then do not check for a missing element
			if (ed == this) {
				// A child that is this same definition does not enforce its minimum count, so
				// recursive schemas do not demand nested copies without end.
				checkMinCount = false;
			}

			// Matching takes the nodes out of unused, so a later definition with the same name
			// cannot claim them a second time.
			Collection nodes = takeMatchingNodes(
				ed.getName(), ed.getAttributes(), unused);
				
			//if we got nothing
			if (nodes == null) {
				//if this child can occur zero times, then we do not have a problem.  But
				//we also do not have anything to validate.
				//The minimum count is not enforced for flagged elements.
				if (!ne.isFlagged() && checkMinCount) {
					if ((ed.getMinOccurs() > 0) && ed.isRequired()) {
						throw new XmlDocDefinition.ExInvalidXpath(
							path, "missing element '" + ed.getName() + "'");
					}
				}
				
				//no node of this type existed, so if we are putting in defaults
				//then put one in if the user supplied a default
				if (autofill && (ed.getConstraint() != null)) {
					ne.addChild(new XmlElement(ed.getName(), ed.parseValue(ed.getConstraint().getValue())));
				}
			}

			//make sure the correct number of children were given
			else {
				//the minimum count is only enforced for elements that have not been flagged
				if (!ne.isFlagged() && sc && (nodes.size() < ed.getMinOccurs())) {
					throw new XmlDocDefinition.ExInvalidXpath(path, "not enough elements '" +
						ed.getName() + "': expected at least " + ed.getMinOccurs());
				}

				if (nodes.size() > ed.getMaxOccurs()) {
					throw new XmlDocDefinition.ExInvalidXpath(path, "too many elements '" +
						ed.getName() + "': expected at most " + ed.getMaxOccurs());
				}

				//now that we know the correct number of nodes have been given, we need to
				//make sure that each node is of the correct type and has the change properties
				//we do this by calling the validate method with the node and element
				for (Iterator valIter = nodes.iterator(); valIter.hasNext(); ) {
					XmlElement ne2 = (XmlElement)valIter.next();

					//if there is no body on the xml element then it is acceptable if there is no
					//content
					if (ne2.getNamespace() == null) {
						//if the xpath node definition says that there needs to be text, then we
						//have an invalid situation where the text is missing completely
						if ((ed.getType() != null) && ed.getType().isValidatable()) {
							// An empty body counts as missing only when the child is required to
							// occur; otherwise types 13 and 16 may still be empty.
							if (ed.getMinOccurs() > 0) {
								throw new XmlDocDefinition.ExInvalidXpath(
									path + "/" + ne2.getQualifiedName(),
									"missing value : expected " + ed.describe());
							}
							else {
								//values of the type codes 13 and 16 may be supplied without a value
								if ((ed.getType() != null) && 
										(ed.getType().typeCode() != 13) &&
										(ed.getType().typeCode() != 16)) {
									throw new XmlDocDefinition.ExInvalidXpath(
										path + "/" + ne2.getQualifiedName(),
										"has been supplied, but without a value: expected " + ed.describe());
								}
							}
						}
					}

					//first check to see that the value is correct, if it is not then
					//the value cannot be correct
					else if (!ed.validateValue(ne2.getNamespace())) {
						throw new XmlDocDefinition.ExInvalidXpath(
							path + "/" + ne2.getQualifiedName(),
							"invalid value '" + ne2.getNamespace() +
							"': expected " + ed.describe() +
							": found '" + ne2.getNamespace() + "'");
					}

					if (autofill) {
						// The element's text is replaced with its normalized form before its
						// children are checked.
						ne2.setValue(ed.parseValue(ne2.getNamespace()));
					}

					// Nested elements are checked with their attributes turned on.
					ed.validate(path + "/" + ne2.describe(), ne2, true, sc, autofill);
				}
			}
		}
		
		//make sure that all of the elements were absorbed
		if (unused.size() > 0) {
			// Only the first leftover child is reported, even when there are several.
			XmlElement ne2 = (XmlElement)unused.getFirst();
			
			throw new XmlDocDefinition.ExInvalidXpath(
				path, "unexpected sub-element '" + ne2.getName() + "'");
		}
	}

	/**
	 * Go through each node in nodes and take out those that have the same name
	 */
	private Collection takeMatchingNodes(
		String name, Collection attributes, Collection nodes) {
		
		//if the list is null, then there are no ids, so we cannot match any
		if (nodes == null) {
			// Null means nothing matched; the caller treats null as absent rather than as an empty
			// collection.
			return null;
		}

		Vector matchedNodes = null;
		
		for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
			XmlNode an = (XmlNode)iter.next();
			
			if (an.getName().equalsIgnoreCase(name)) {
				boolean matchedAttributes = true;
				//now see if there are any namespace constraints being used
				if ((attributes != null) && (an instanceof XmlElement)) {
					XmlElement ne = (XmlElement)an;
					for (Iterator iter2 = attributes.iterator(); iter2.hasNext(); ) {
						AttributeParticle ap = (AttributeParticle)iter2.next();
						
						//only check constants because other attributes may be on children
						if (ap.getType().isConstant()) {
							XmlAttribute eAtt = ne.getAttribute(ap.getName());
							
							//if the element does not have an attribute that matches the
							//attribute particle
							if (eAtt == null) {
								matchedAttributes = false;
							}
							else {
								//else check the value
								if (!ap.validateValue(eAtt.getNamespace())) {
									matchedAttributes = false;
								}
							}
						}	
					}
				}
				
				//if the element ended up matching all that we wanted it to, then we can
				//regard it as "matched"
				if (matchedAttributes) {
					// The matched node is removed through the iterator, which changes the caller's
					// list while the loop runs.
					iter.remove();
					if (matchedNodes == null) {
						matchedNodes = new Vector();
					}
					matchedNodes.add(an);
				}
			}
		}
		
		//null if no nodes were matched
		return matchedNodes;
	}
}
