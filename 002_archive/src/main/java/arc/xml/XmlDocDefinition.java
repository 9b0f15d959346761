package arc.xml;

import archive.ConstraintValue;
import archive.DocValidator;
import archive.ElementDefinition;
import archive.XmlElement;
import arc.dtype.XmlDocType;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
Defines the allowed contents of an XML file.

The definition has a single root element definition to which child
definitions are attached with addChild().  An XML document is checked
against the definition with validate().

@see XmlElement
*/
public class XmlDocDefinition
  {
  /**
   * Shared sentinel constraint with a null value and -1 as its number.
   */
  public static final ConstraintValue EMPTY = new ConstraintValue(null, -1);
  
  
/**
Generates an XmlElement definition for a root element with the given name.
Root elements in XML can define only 1 occurance.
*/
  public XmlDocDefinition(String elementName)
    {
    // The root definition uses minimum and maximum occurrence 1, so exactly one root element is
    // allowed.
    root = new ElementDefinition(elementName, XmlDocType.INSTANCE, "root node", 1, 1);
    }


/**
Generates an XmlElement definition for an element named "root".
Root elements in XML can define only 1 occurance.
*/
  public XmlDocDefinition()
    {
    this("root");
    }


/**
Adds a child definition to the root definition.
*/
  public ElementDefinition addChild(ElementDefinition child)
    {
    // Returns the child it was given so calls can be chained to add grandchildren.
    root.addChild(child);
    return child;
    }


/**
The other build's name for addChild(); the archive formats add their option definitions with it.
*/
  public ElementDefinition add(ElementDefinition child)
    {
    return addChild(child);
    }



/**
Validates the given document against this definition.
*/
  public void validate(XmlElement root)
    throws XmlDocDefinition.ExInvalidXpath, ParseException
    {
    // The document root's display name is passed as the expected name, and both flags are true.
    this.root.validateElement(root.getDisplayName(), root, true, true);
    }



/* --------------------- PRIVATE DATA -------------------------- */
  private ElementDefinition root = null;
  private List items = null;
  private Collection elements = null;
  private Collection allowedValues = null;
  private int minOccurs = 1;
  private Boolean required = null;
  private static DocValidator validator = null;
  

    public static class ExInvalidXpath extends Exception
    {
    	public ExInvalidXpath(String xpath, String message)
    	{
    		super("XPath " + xpath + " is invalid: " + message);
    	}
    }
}
