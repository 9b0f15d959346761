package archive;

/**
 * Holds a value along with an integer type that decides how the value is read.
 */
public class ValueConstraint {
	/**
	 * The value string can either be the value used to constrain the node, or
	 * the name of the value producer to use to produce the value of the node.
	 */
	private String value;
	
	/** The type of constraint that this value represents */
	private int type;
	
	/**
	 * @param value
	 */
	public ValueConstraint(String value, int type) {
		this.value = value;
		this.type = type;
	}
	
	/**
	 * @return the value of this constraint
	 */
	public String getValue() {
		// Types 4 and 5 produce a new value on each call, so two calls can give different results.
		switch (getType()) {
			//types 4 and 5 name a registered value producer
			case 4:
			case 5:
				try {
					return DynamicValues.getProducer(this.value).produceValue();
				}
				catch (Throwable t) {
					return null;
				}

			default:
						return this.value;
		}
	}

	/**
	 * @return the type of this constraint
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Override the default equals
	 */
	public boolean equals(Object o) {
		ValueConstraint vc = (ValueConstraint)o;

		//if the types are different, then we must fail
		if (getType() != vc.getType()) {
			return false;
		}

		//if the values differ, then we must fail
		if (!StringEscapes.equalsNullSafe(this.value, vc.value)) {
			return false;
		}

		return true;
	}
}
