/*
 * Parses names case-insensitively; an unmatched or null string throws AssertionError.
 */
package arc.mf.client.util;

/** 
 * A logical value that might be yes, no, or maybe. An immutable enum.
 */
public enum Fuzzy {
	YES, NO, MAYBE, UNKNOWN;
	
	public static Fuzzy fuzzy(String s) {
		for (Fuzzy fuzzy : values()) {
			if (fuzzy.name().equalsIgnoreCase(s)) {
				return fuzzy;
			}
		}
		throw new AssertionError("There is no Fuzzy type: " + s);
	}
	
	public boolean yes() {
		switch(this) {
		case YES:
			return true;
		default:
			return false;
		}
	}

	public boolean no() {
		switch(this) {
		case NO:
			return true;
		default:
			return false;
		}
	}
	
	public boolean maybe() {
		switch(this) {
		case MAYBE:
			return true;
		default:
			return false;
		}	
	}
	
	public boolean maybeOrYes() {
		switch(this) {
		case YES:
		case MAYBE:
			return true;
		default:
			return false;
		}
	}
	
	public boolean maybeOrNo() {
		switch(this) {
		case NO:
		case MAYBE:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Only YES and NO swap; MAYBE and UNKNOWN map to themselves.
	 */
	public Fuzzy negative() {
		switch(this) {
		case YES:
			return NO;
		case NO:
			return YES;
		default:
			return this;
		}
	}
	
	/**
	 * True only when o is YES, NO or MAYBE and differs from this; an UNKNOWN o is never different.
	 */
	public boolean explicitAndDifferent(Fuzzy o) {
		if (o.equals(UNKNOWN))
			return false;
		if (o.equals(this))
			return false;
		return true;
	}
}
