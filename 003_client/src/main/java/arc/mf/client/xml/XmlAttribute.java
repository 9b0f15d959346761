package arc.mf.client.xml;

/**
 * Common base for attributes read from the server and attributes built locally; subclasses supply
 * the name and the value.
 */
public abstract class XmlAttribute implements XmlNode {
  
    /**
     * Get the value of the attribute as a string
     * 
     * @return the string value of this attribute
     */
    public abstract String value();
    
    /**
     * toString format which may be used to form a server request. 
     * Ex: -name "value"
     */
    public String toString() {
        // An attribute id with the value 7 renders as -id "7".
        return "-" + name() + " \"" + value() + "\"";
    }
    
    
}
