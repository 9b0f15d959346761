package arc.xml;

public class XmlDocDefinition$ExInvalidXpath extends Exception
{
	public XmlDocDefinition$ExInvalidXpath(String xpath, String message)
	{
		super("XPath " + xpath + " is invalid: " + message);
	}
}
