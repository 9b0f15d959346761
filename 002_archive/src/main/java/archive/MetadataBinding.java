package archive;

import arc.xml.XmlDoc;

public class MetadataBinding
{
    
    private String variableName;
    private String path;
    private String elementName;
    private BindingKind kind;

    public MetadataBinding(String variableName, String path, String elementName, BindingKind kind)
    {
        this.variableName = variableName;
        this.path = path;
        this.elementName = elementName;
        this.kind = kind;
    }

    public String getVariableName()
    {
        return this.variableName;
    }

    public String getPath()
    {
        return this.path;
    }
    
    public String getElementName()
    {
        return this.elementName;
    }

    /**
     * Adds value under the node at path according to kind; null value or a missing node does
     * nothing.
     */
    public void applyString(XmlElement element, String value, String name)
    {
        if( value == null )
            return; // no data, no transform
        
        // A configured element name replaces the name passed in.
        if( this.getElementName() != null ) // allow the element name to be overwritten by the runtime configuration
            name = this.getElementName();

        element = element.findNode(this.getPath());
        if (element == null ) return;

        switch (this.kind)
        {
        case ELEMENT:
            // ELEMENT adds a new child holding the text value.
            element.addChild(new XmlElement(name, value));
            break;
        case VALUE:
            // VALUE replaces the text of the target node.
            element.setValue(value);
            break;
        case XML:
            XmlElement xml = null;
            try
            {
                XmlDoc doc = new XmlDoc();
                // XML needs value to be a full document; its root's children, not the root, are
                // copied.
                doc.parse(value); // parse the document, it must be a valid XML document
                xml = doc.getRoot(); // the root node of the document that should be copied to the target
            }
            catch (Throwable t)
            {
                // Parse failure is rethrown with the variable name.
                throw sneakyThrow(new Exception("FCP: failed to parse XML for variable: "+ name+": "+t.getMessage(),
                                            t));
            }
            element.addChildren(xml.getChildren());  // copy the children of this document to the target
            break;
        }
        return ;
    }
    
    /**
     * Node form of applyString; an XML kind does nothing here.
     */
    public void applyNode(XmlElement element, String name, XmlElement xmlElement)
    {
        if( xmlElement == null )
            return; // no data, no transform
        
        if( this.getElementName() != null ) // allow the element name to be overwritten by the runtime configuration
            name = this.getElementName();

        element = element.findNode(this.getPath());
        if (element == null ) return;

        switch (this.kind)
        {
        case ELEMENT:
            // The copy is renamed and added, so the source element is left unchanged.
            xmlElement = xmlElement.copy();
            xmlElement.setQualifiedName(name);
            element.addChild( xmlElement);
            break;
        case VALUE:
            // VALUE stores the node's text form as the target value.
            element.setValue(xmlElement.toString());
            break;
        }
        return;        
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
