package arc.mf.client.xml;

import java.util.List;
import java.util.Vector;

/**
 * In-memory element used to build requests; it holds children and attributes but answers no XPath
 * queries.
 */
public class LocalXmlElement extends XmlElement {
    
    private String _qname;
    private String _value;
    private List<XmlAttribute> _attrs;
    private List<XmlElement> _eles;
    
    public LocalXmlElement(String qname) {
        this(qname, null);
    }
    
    public LocalXmlElement(String qname, String value) {
        _qname = qname;
        _value = value;
        // Both lists stay null until the first add, so elements(null) and attributes() return null
        // for an empty element.
        _attrs = null;
        _eles = null;
    }
    
    public String qname() {
        return _qname;
    }
    
    public String name() {
        return qname();
    }
    
    public XmlElement element(String xquery) {
        // XPath queries are not supported, return null
        return null;
    }
    
    public void add(XmlElement xe) {
        if (_eles==null) {
            _eles  = new Vector<XmlElement>(2);
        }
        _eles.add(xe);
    }
    
    public List<XmlElement> elements(String xquery) {
        // Return only sub elements of this element.
        if (xquery == null) {
            // Returns the live child list, so any change the caller makes alters this element.
            return _eles;
        }
        // Does not handle XPath queries.
        return null;
    }
    
    public void add(XmlAttribute xa) {
        if (_attrs == null) {
            _attrs = new Vector<XmlAttribute>(2);
        }
        _attrs.add(xa);
    }
    
    public List<XmlAttribute> attributes() {
        return _attrs;
    }
    
    /**
     * Only a null query is answered; any path, even ".", gives null.
     */
    public String value (String xquery) {
        // Only the value of this element is supported, not XPath queries.
        if (xquery == null) {
            return _value;
        }
        return null;
    }    
    
    public List<String> values(String xquery) {
        // XPath queries are not supported.
        // If only the text sub-node is desired then a call to 'value' should work.
        return null;
    }
    
    public void setValue(String value) {
        _value = value;
    }
}
