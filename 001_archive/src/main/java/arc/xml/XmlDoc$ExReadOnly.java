package arc.xml;

import archive.Identifiable;

public class XmlDoc$ExReadOnly extends AssertionError
{
	public XmlDoc$ExReadOnly(Identifiable node)
	{
		super("Attempt to modify read-only XML node: " + node.getLocalName());
	}
}
