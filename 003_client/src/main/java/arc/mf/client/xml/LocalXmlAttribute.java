/*
 * Holds an attribute's name and value as plain strings; name and qname return the same string.
 */
package arc.mf.client.xml;

public class LocalXmlAttribute extends XmlAttribute {
    
    private String _qname;
    private String _value;
    
    public LocalXmlAttribute(String qname, String value) {
        _qname = qname;
        _value = value;
    }
    
    public String qname() {
        return  _qname;
    }
    
    public String name() {
        return qname();
    }
    
    public String value() {
        return _value;
    }
    
}
