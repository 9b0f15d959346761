package arc.mf.client.xml;

import arc.mf.client.util.JsArray;
import arc.mf.client.util.Transform;
import arc.mf.client.util.Transformer;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.List;
import java.util.Vector;

/**
 * Provide access to the XML parsed using the native JavaScript XML 
 * parsers. The idea is to limit the re-run of queries and 
 * to limit the work done in GWT scripts in favor of the native implementation.
 *
 */
/**
 * Implements the XmlElement API against an element inside an HTML DOM.  This is 
 * constructed from the result of an HTTP request.
 * <p>
 * There are two fields.  The one is the DOM.  This is used only for filling in 
 * other pieces of information that cannot be obtained from the element.  For 
 * example, the note in {@see #element(String)}.  It is not required to reparse 
 * the DOM but a reference must be maintained (otherwise the element is 
 * discarded by the browser).
 * <p>
 * The second field is the element itself.  This and it's descedents are the 
 * actuall data accessed by the XmlElement methods.
 */
public class JavaScriptXmlElement extends XmlElement {

    /**
     * The DOM from the XML parsed to read in the document.  This could be 
     * useful for future processing.
     */
    private JavaScriptObject _doc;
    
    /** 
     * The native XML element that is queried (this). 
     */
    private JavaScriptObject _xml;
    
    /**
     * Construct a wrapper around the native JavaScript implementation of an XML.
     * 
     * @param doc the DOM that contains the ele parsed as XML
     * @param xml the native XML element that is queried (this)
     */
    public JavaScriptXmlElement(JavaScriptObject doc, JavaScriptObject xml) {
        // Every element taken from this one shares the same _doc, so XPath queries always evaluate
        // against the owning document.
        _doc = doc;
        _xml = xml;
    }
    
    /**
     * The shared document handle, needed as the context for XPath on any element taken from it.
     */
    public JavaScriptObject document() {
        return _doc;
    }
 
    /**
     * Return the qualified name of the element.
     * 
     * @return the qname
     */
    public String qname() {
        return name();
    }
    
    /**
     * Return the name of the element.  Redundant as {@see #qname}
     * but necessary part of XmlNode.
     * 
     * @return the name
     */
    public native String name() /*-{
        var e = this.@arc.mf.client.xml.JavaScriptXmlElement::_xml;
        return e.nodeName;
    }-*/;
    
    /**
     * The raw native node, for code that has to call the browser API directly.
     */
    public JavaScriptObject xml() {
        return _xml;
    }
    
    /**
     * Returns the node's type.  If it is an element then 1 is 
     * returned.
     * 
     * @param node a native node
     * @return the node type, 1 for an element
     */
    private static native int typeOf(JavaScriptObject node) /*-{
        return node.nodeType;
    }-*/;
    
    /**
     * Find and return the one element from within this element that 
     * is selected by the xpath query.  If none can be found then 
     * null is returned.
     * 
     * @param path the xpath query
     * @return the element or null if none found.
     */
    public JavaScriptXmlElement element(String path) {
        // The path is relative, with _xml as its context; _doc supplies document.evaluate in
        // browsers that have it.
        JavaScriptObject node = XPath.selectSingleNode(_doc, _xml, path);
        if (node == null) {
            return null;
        }
        // A path such as '@id' or 'text()' matches a node that is not an element; that match is
        // reported as null here rather than being wrapped.
        if (typeOf(node) != 1) {
            return null;
        }
        return new JavaScriptXmlElement(_doc, node);
    }

    /**
     * Returns true if this has a sub-element, else false.  The xpath is used to 
     * query for the sub-element.  Thus is it possible to have "there exists any 
     * sub-element" by passing null as the query or passing "*" as the query or 
     * by querying for a specific sub-element.  If specified, then the xpath query 
     * must be relative (to the node).  That is, it cannot start with a "/" or "//".
     * 
     * @param xpath the xpath query
     * @return true if a sub-element can be found, false otherwise.
     */
    public boolean hasElement(String xpath) {
        // A null query tests for any child element, and it checks direct children only.
        if (xpath == null) {
            return containsAnElement(_xml);
        }
        // A match that is not an element, such as an attribute, counts as absent because element()
        // returns null for it.
        if (element(xpath) == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Does this element contain any elements at all?
     * 
     * @param xml element
     * @return true or it doesn't, false
     */
    private static native boolean containsAnElement(JavaScriptObject xml) /*-{        
        var nodes = xml.childNodes;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            if (node.nodeType == 1) {
                // An XML element.
                return true;
            }
        }
        return false;
    }-*/;
    
    /**
     * Return all the descendant elements (of all levels).  Returns null if there 
     * are no elements.
     * <p>
     * Note that the method call:
     * <pre>
     * return elements(null);
     * </pre>
     * is the same as:
     * <pre>
     * return elements("*");
     * </pre>
     * 
     * @return 
     */
    public List<XmlElement> elements() {
        return elements(null);
    }
    
    /**
     * Return all the descendant elements (of all levels) that match 
     * the query.  If null or "*" are used then all are returned.
     * 
     * @param xpath the xpath query for the elements
     * @return a <code>List</code> of matching elements else <code>null</code>
     */
    public List<XmlElement> elements(String xpath) {    
        JavaScriptObject nodes;
        // A null query returns every descendant element at any depth, using
        // getElementsByTagName('*') on the nearest ancestor that is not text or CDATA.
        if (xpath == null) {
            nodes = retrieveSubElements(_xml);
        } else {
            nodes = XPath.selectNodes(_doc, _xml, xpath);
        }
        // When nothing matches, the result is null rather than an empty list.
        if (nodes == null) {
            return null;
        }
        int length = JsArray.length(nodes);
        // Sized to the number of matches, so the vector does not grow while it is being filled.
        List<XmlElement> xes = new Vector<XmlElement>(length);
        for (int i = 0; i < length; i++) {
            // Each child shares this element's _doc, so its own queries keep working.
            xes.add(new JavaScriptXmlElement(_doc, JsArray.elementAt(nodes, i)));
        }
        return xes;
    }
        
    public <O> List<O> elements(String xpath, Transformer<XmlElement, O> t) {
        // When elements(xpath) finds nothing, Transform.transform receives null.
        return Transform.transform(elements(xpath), t);
    }

    /**
     * Implements the lookup of sub-elements using native JavaScript.
     * 
     * @param xml
     * @return
     */
    private static native JavaScriptObject retrieveSubElements(JavaScriptObject xml) /*-{
        while ((xml.nodeType == 3) || (xml.nodeType == 4)) {
            // text/cdata
            xml = xml.parentNode;
        }
        return xml.getElementsByTagName('*');
    }-*/;

    /**
     * Return true if attributes exist, else return false.
     * @return true or false
     */
    public boolean hasAttributes() {
        // This only tests that the native attributes collection exists, so an element whose
        // collection is empty still returns true.
        JavaScriptObject xas = retrieveAttributes(_xml);
        if (xas == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Implementation of the attribute accessor in the native.
     * 
     * @param xml the XML element that the attributes are read from
     * @return the array object that contains the native attributes
     */
    private static native JavaScriptObject retrieveAttributes(JavaScriptObject xml) /*-{
        return xml.attributes;
    }-*/;
    
    /**
     * Return the list of attributes for this element.
     * 
     * @return a <code>List</code> of attributes or <code>null</code> 
     */
    public List<XmlAttribute> attributes() {
        JavaScriptObject as = retrieveAttributes(_xml);

        // Null when the node has no attributes collection at all, for example a text or document
        // node.
        if (as == null) {
            return null;
        }
        int length = JsArray.length(as);
        Vector<XmlAttribute> xas = new Vector<XmlAttribute>(length);
        for (int i = 0; i < length; i++) {
            // Each wrapper reads from the live native attribute.
            xas.add(new JavaScriptXmlAttribute(JsArray.elementAt(as, i)));
        }
        return xas;
    }

    /**
     * Returns the value of the node. If it has no sub-elements,
     * return its text value.  
     * <p>
     * Note that the method call:
     * <pre>
     * return value(null);
     * </pre>
     * is the same as:
     * <pre>
     * return value(".");
     * </pre>
     * That is, the value held by this element.
     * 
     * @return the small xml string value if found, else null.
     */
    public String value() {
        return value(null);
    }
    
    /**
     * Return the first text atom of the element returned by the 
     * xpath query relative to this element.  If the query is null 
     * then this value is returned.
     * 
     * @param xpath relative xpath query for the desired node
     * @return the value of the first matched node, <code>null</code> if none
     */
    public String value(String xpath) {
        // A null query reads this node's own text directly, without going through XPath.
        if (xpath == null) {
            return retrieveValue(_xml);
        }
        // Only the first match is read; values() returns all of them.
        JavaScriptObject node = XPath.selectSingleNode(_doc, _xml, xpath);
        // No match gives null, while a match without a single text child gives an empty string:
        // "<a>x</a>" gives "x", but "<a>x<b/></a>" gives "".
        if (node == null) {
            return null;
        }
        // A text node that matches is first walked up to its parent element, so "a/text()" reads
        // the same as "a".
        String value = retrieveValue(node);
        return value;
    }

    /**
     * Implements the direct text value retrieval using native JavaScript.
     * 
     * @param node the node that needs the text value
     * @return the String value of the text sub-node or empty string if no sub-node text
     */
    private static native String retrieveValue(JavaScriptObject node) /*-{
        while (node.nodeType == 3) {
            // text
            node = node.parentNode;
        }
        if (node.nodeType == 2) return node.value;
        if (node.childNodes.length != 1) {
            return "";
        }
        node = node.childNodes[0];
        if (node.nodeType != 3) {
            return "";
        }
        return node.nodeValue;
    }-*/;

    /**
     * Returns the number of child nodes that are not text nodes.
     * 
     * @param xml XML element
     * @return the number of non-text child nodes
     */
    private static native int numberOfNodes(JavaScriptObject xml) /*-{
        var total = 0;
        var nodes = xml.childNodes;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            if (node.nodeType != 3) {
                // Not a text node.
                total++;
            }
        }
        return total;
    }-*/;

    /**
     * Returns a <code>List</code> of a String values, one for each matching elements descendant's text value, if any.
     * 
     * @param path select all sub-elements of this element to be included in the result.
     * @return a <code>List</code> of values or <code>null</code> if none
     */
    public List<String> values(String path) {
        // Unlike value(), a null path has no special meaning here and is passed to XPath
        // unchanged.
        JavaScriptObject nodes = XPath.selectNodes(_doc, _xml, path);
        if (nodes == null) {
            return null;
        }
        
        int length = JsArray.length(nodes);
        Vector<String> values = new Vector<String>(length);
        
        for (int i = 0; i < length; i++) {
            // Each match adds exactly one entry, so the list keeps the order and count of the
            // matches; a match without a single text child adds "".
            values.add(retrieveValue(JsArray.elementAt(nodes, i)));
        }
        
        return values;
    }      
}
