package archive;

import java.text.ParseException;

/**
 * This class represents a definition that can be used to screen values for correctness
 */
public abstract class SchemaNode
{
	/**
	 * A node belonging to a schema tree; the parent is null on the root and is set when the node
	 * is added to another.
	 */
	private SchemaNode parent;
	private String name;
	private ValueType type;
	private String uri;
	private boolean unique;
	private boolean mixed;
	private String defaultValue;
	private int minOccurs;
	private int maxOccurs;
	private boolean checkValues;
	private boolean required;
	private boolean allowsValue;
	private ValueConstraint constraint;
	private ValueConstraint defaultConstraint;

	//unused currently
	private boolean active;
	private String description;

	//create a schema node with a type and allow the type to be null in the event that
	//we want to allow any value for this type
	/**
	 * Create a new SchemaNode object with the given arguments.
	 */
	public SchemaNode(String name, ValueType type, String uri, int minOccurs, int maxOccurs) {
		this.parent = null;
		this.name = name;
		this.type = type;
		this.uri = uri;
		this.unique = false;
		this.mixed = false;
		this.defaultValue = null;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.checkValues = true;
		this.required = true;
		this.allowsValue = true;
		this.constraint = null;
		this.defaultConstraint = null;
		this.active = true;
	}
	
	/**
	 * @param node
	 * @return true if the given SchemaNode is equivalent to this schema node
	 */
	public boolean isEquivalent(SchemaNode node) {
		// Node classes must match exactly, so a subclass is never equivalent to its base class.
		if (!getClass().equals(node.getClass())) {
			return false;
		}

		if (!getName().equals(node.getName())) {
			return false;
		}

		// This calls getType without a check, so a node with a null type throws here.
		if (!getType().sameType(node.getType())) {
			return false;
		}
		
		if (!StringEscapes.equalsNullSafe(getUri(), node.getUri())) {
			return false;
		}
		
		if (this.unique != node.unique) {
			return false;
		}
		
		if (this.mixed != node.mixed) {
			return false;
		}
		
		if (!StringEscapes.equalsNullSafe(this.defaultValue, node.defaultValue)) {
			return false;
		}
		
		if (this.minOccurs != node.minOccurs) {
			return false;
		}
		
		if (this.maxOccurs != node.maxOccurs) {
			return false;
		}
		
		if (this.checkValues != node.checkValues) {
			return false;
		}
		
		if (this.required != node.required) {
			return false;
		}
		
		if (this.constraint != null) {
			if (node.constraint == null) {
				return false;
			}
			
			// Constraint equality compares the stored type and raw value, not the produced value.
			if (!this.constraint.equals(node.constraint)) {
				return false;
			}
		}
		else {
			if (node.constraint != null) {
				return false;
			}
		}
		
		if (!StringEscapes.equalsNullSafe(this.description, node.description)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * @param node
	 * @return true if the given node has the same name as this node
	 */
	public boolean hasSameName(SchemaNode node) {
		if (!getName().equals(node.getName())) {
			return false;
		}

		return true;
	}

	/**
	 * Get the name of this node
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get the parent XpathElement of this element, it is null if this element is the root XpathElement
	 */
	public SchemaNode getParent() {
		return this.parent;
	}

	/**
	 * Get the type of this xpath node
	 */
	public ValueType getType() {
		return this.type;
	}
	
	/**
	 * @return the xpath path of this node from the root element
	 */
	public abstract String getPath();
	
	/**
	 * Get the namespace of this xpath node
	 */
	public String getUri() 	{
		return this.uri;
	}

	/**
	 * Get the min number of ocurrances of this xpath node
	 */
	public int getMinOccurs() {
		return this.minOccurs;
	}

	/**
	 * Get the max number of ocurrances of this xpath element
	 */
	public int getMaxOccurs() {
		return this.maxOccurs;
	}
	
	/**
	 * @return the constraint on the value of this schema node
	 */
	public ValueConstraint getConstraint() {
		return this.constraint;
	}
	
	/**
	 * Normalize the given value so that it can be compared to other possible values for this
	 * node and so that it can be given to an XML parser which will correctly parse the given
	 * value.
	 * @param value
	 * @return a normalized representation of the given value, if the value is null, then null will be
	 * returned.  If the value does not validate then an exception will be thrown.
	 */
	public String parseValue(String value) throws ParseException {
		// The type is used without a null check; nodes with no type cannot parse values.
		return this.type.normalize(value);
	}

    public String toString() {
    	return getName();
    }

	/**
	 * Validate the given value using this schema node's type constraints.
	 * @param value the value to check
	 * @return if the value validated against this node's schema node validation
	 */
	public boolean validateValue(String value) {
		//if the value checking is disabled, then the given value is always
		//valid
		if (isValueChecked() && this.type != null) {
			// Checking is switched by allowsValue, which starts as true for every node.
			if (!this.type.accepts(value)) {
				return false;
			}
			
			//if the value is constrained and it is a constant constraint (type 2) then the value
			//must be equal to the constraint's value
			if ((getConstraint() != null) && (getConstraint().getType() == 2)) {
				try {
					// Both sides are parsed so that equal values written differently still match;
					// any parse failure counts as invalid.
					Object jThis = this.type.parse(value);
					Object jConstraint = this.type.parse(getConstraint().getValue());
					if (jThis == null) {
						if (jConstraint != null) {
							return false;
						}
					}
					else if (jConstraint == null) {
						return false;
					}
					// When both parse to null, equals is called on null and throws, which the
					// catch below turns into false.
					if (!jThis.equals(jConstraint)) {
						return false;
					}
				}

				catch (Throwable t) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * @return a human readable description of the value that this node is expecting
	 */
	public String describe() {
		if (this.type == null) {
			return "no value";
		}
		
		String vstring = this.type.describe();
		
		//if there is a constant constraint (type 2) then add that information to the string
		if ((getConstraint() != null) && (getConstraint().getType() == 2)) {
			vstring += ": constrained to a constant value of: " + getConstraint().getValue();
		}
		
		return vstring;
	}
	
	/**
	 * Override equals.
	 * @param object Object
	 * @return boolean
	 */
	public boolean equals(Object object)
	{
		// Equality is by path only; something that is not a SchemaNode is never equal.
		if (!(object instanceof SchemaNode)) {
			return false;
		}
		SchemaNode el = (SchemaNode)object;
		return getPath().equals(el.getPath());
	}
	
	/**
	 * Override hashCode to match equals.
	 * @return int
	 */
	public int hashCode()
	{
		return getPath().hashCode();
	}
	
	/**
	 * @return true if this node is required to occur for it to be valid
	 */
	public boolean isRequired() {
		return this.required;
	}

	/**
	 * Set the parent XpathElement for this XpathElement.
	 * @param n the parent node
	 */
	protected void setParent(SchemaNode n) {
		this.parent = n;
	}
	
	/**
	 * @return true if the value of this schema node is checked
	 */
	protected boolean isValueChecked() {
		return this.allowsValue;
	}
}
