/*
 * Describes an expected XML document as a root ElementDefinition built from the given name, or
 * "root" by default, with XmlDocType, to which child definitions are attached. addDocument checks
 * a parsed element against that root.
 */
package arc.xml;

import archive.DocumentValidator;
import archive.ElementDefinition;
import archive.ValueConstraint;
import archive.XmlElement;
import arc.dtype.XmlDocType;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

public class XmlDocDefinition
{
	public static final ValueConstraint NONE = new ValueConstraint(null, -1);

	public XmlDocDefinition(String rootElementName)
	{
		root = new ElementDefinition(rootElementName, XmlDocType.INSTANCE, "root node", 1, 1);
	}

	public XmlDocDefinition()
	{
		this("root");
	}

	public ElementDefinition addChild(ElementDefinition child)
	{
		root.addElement(child);
		// Returns the same child so a caller can keep building it after attaching.
		return child;
	}

	public void addDocument(XmlElement document) throws XmlDocDefinition.ExInvalidXpath, ParseException
	{
		// The element's describe() output is the first argument and both flags are true, and
		// failures surface as ExInvalidXpath or ParseException.
		root.validate(document.describe(), document, true, true);
	}

////////////////////////////////////////////////////////////////////////
//
// internal state
//
////////////////////////////////////////////////////////////////////////

	private ElementDefinition root = null;
	private List children = null;
	private Collection attributes = null;
	private Collection values = null;
	private int minOccurs = 1;
	private Boolean nillable = null;
	private static DocumentValidator validator = null;
}
