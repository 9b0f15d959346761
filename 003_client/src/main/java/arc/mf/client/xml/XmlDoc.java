package arc.mf.client.xml;

import arc.mf.client.util.UserAgent;

public class XmlDoc {

    /**
     * The parser is chosen by browser: IE loads XML through an ActiveX document, and all others
     * use DOMParser.
     */
    public static XmlElement parse(String xml) throws Throwable {
        // IE does not use the DOMParser.
        boolean useDomParser = !UserAgent.agent().browser().equals(UserAgent.Browser.IE);
        XmlElement xe = XmlDoc.doParse(xml, useDomParser);
        return xe;
    }


    /**
     * Wraps the document together with its root element; a native exception is rethrown as a
     * string prefixed 'Failed to parse XML document.'. DOMParser does not throw on malformed
     * input; it puts a parser error element (in a namespace) in the document, which is reported the
     * same way.
     */
    public static native XmlElement doParse(String xml, boolean useDomParser) /*-{
        try {
            var dom = null;
            if (useDomParser) {
                dom = (new DOMParser()).parseFromString(xml, "text/xml");
                var pe = dom.getElementsByTagName("parsererror");
                if (pe.length > 0 && pe[0].namespaceURI != null) throw pe[0].textContent;
            } else {
                dom = new ActiveXObject("Microsoft.XMLDOM");
                dom.async = false;
                dom.loadXML(xml);
            }
            return @arc.mf.client.xml.JavaScriptXmlElement::new(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(dom, dom.documentElement);
        } catch (exp) {
            throw 'Failed to parse XML document. ' + (exp.description != undefined ? exp.description : exp);
        }
     }-*/;
 
}
