/*
 * Lists three collection kinds with lowercase labels. fromLabel maps text back ignoring case,
 * returns null for anything unknown, and throws when given null.
 */
package archive;

public enum CollectionType {
	FULL("full"),
	REXPORT("re-export"),
	INCREMENTAL("incremental");

	String label;
	
	private CollectionType(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}
	
	public static CollectionType fromLabel(String label)
	{
		if (label.equalsIgnoreCase("FULL"))
		{
			return FULL;
		}
		else if (label.equalsIgnoreCase("RE-EXPORT"))
		{
			return REXPORT;
		}
		else if (label.equalsIgnoreCase("INCREMENTAL"))
		{
			return INCREMENTAL;
		}
		
		return null;
	}
}
