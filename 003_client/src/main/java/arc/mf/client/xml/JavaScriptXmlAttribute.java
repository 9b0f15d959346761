package arc.mf.client.xml;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Wraps one native attribute node; the name and value are read from it on every call and are not
 * cached.
 */
public class JavaScriptXmlAttribute extends XmlAttribute {

    /**
     * The native XML element that is queried (named node map).
     */
    private JavaScriptObject _xml;
    
    public JavaScriptXmlAttribute(JavaScriptObject xml) {
        _xml = xml;
    }

    public String qname() { 
        return name();
    }
    
    public native String name() /*-{
        var ai = this.@arc.mf.client.xml.JavaScriptXmlAttribute::_xml;
        return ai.name;
    }-*/;
    
    /**
     * nodeValue holds the attribute's text.
     */
    public native String value() /*-{
        var ai = this.@arc.mf.client.xml.JavaScriptXmlAttribute::_xml;
        return ai.nodeValue;
    }-*/;
    
}
