package arc.mf.client.xml;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Handle the different XPath 3.x calls on native handles.
 *
 */
public class XPath {

    /** 
     * Whether the browser has been checked for XPath3 support. 
     */
    private static boolean _checked = false;
    
    /**
     * Browser determined whether he can use XPath3.
     */
    private static boolean _browserHasXPath3 = false;
    
    /**
     * True when document.evaluate exists; the probe runs once, and its answer is kept in static
     * fields for the rest of the page's life.
     */
    public static boolean browserHasXPath3() {
        if (!_checked) {
            _browserHasXPath3 = checkBrowserForXPath3();
            _checked = true;
        }
        return _browserHasXPath3;
    }
    
    /**
     * Determines whether the browser supports document.evaluate.
     * 
     * @return true if supported, false otherwise.
     */
    private static native boolean checkBrowserForXPath3() /*-{
        if (document.evaluate === undefined) {
            return false;
        } else {
            return true;
        }
    }-*/;

     
    /**
     * Call into JavaScript native code to retrieve a NodeList.  The NodeList 
     * may be iterated over by using:
     * <pre>
     * nodes.item(i);
     * </pre>
     * where i will go from 0 to nodes.length() - 1 inclusive, there being a 
     * total of nodes.length() nodes in the list.  The Node.nodeXXXXX methods 
     * may be used to process the nodes within.
     * <p>
     * Note:<br />
     * Ok, the XPath call actually return a native XPath node list.  However, this 
     * entity can only be accessed by XPath.  We extract the list embedded within 
     * the native XPath list and then extract the list content.  This execute 
     * provides the simplest means of getting from native XPath to native 
     * NodeList.
     * 
     * @param doc the DOM of the document being deciphered
     * @param node the single node to query (query for child nodes)
     * @param path the xpath query
     * @return the list of retrieved nodes or null if no matches
     */
    public static JavaScriptObject selectNodes(JavaScriptObject doc, JavaScriptObject node, String path) {                
        // Without document.evaluate, the node's own selectNodes method is used, so the native node
        // must provide it.
        if (!browserHasXPath3()) {
            return selectNodesUsingNode(node, path);            
        }        
        return selectNodesUsingDoc(doc, node, path);
    }
    
    /**
     * Returns null when nothing matches, and otherwise a plain array; a single match that is
     * neither an element nor an attribute raises an alert and yields an empty array. Several
     * matches are copied whatever their type.
     */
    private static native JavaScriptObject selectNodesUsingNode(JavaScriptObject node, String path) /*-{
        var results = node.selectNodes(path);
        if (results === null) {
            // No matching nodes.
            return null;
        }
        // Get the result(s) -- need to determine to some degree how many results there might be, must 
        // manually type into each result element.
        var nodes = null;
        if (results.length === 0) {
            // No matching nodes.
        } else if (results.length === 1) {
            nodes = new Array();
            var result = results[0];
            if (result.nodeType === 2) {
                // An attribute node.
                nodes[0] = result;
            } else if (result.nodeType === 1) {
                // An element node.
                nodes[0] = result;
            } else {
                $wnd.alert("selectNodesUsingNode: Unknown node type of result: " + result.nodeType);
            }
        } else {
            nodes = new Array();
            for (var i = 0; i < results.length; i++) {
                nodes[i] = results[i];
            }
        }
        return nodes;
    }-*/;
    
    /**
     * The array is only created at the first match, so no matches yields null; a path that
     * evaluates to a number, string or boolean gives a result that is not an iterator, and
     * iterateNext then throws.
     */
    private static native JavaScriptObject selectNodesUsingDoc(JavaScriptObject doc, JavaScriptObject node, String path) /*-{
        var nodes = null;
        var xpresult = doc.evaluate(path, node, null, XPathResult.ANY_TYPE, null);
        if (xpresult != null) {
            var result = xpresult.iterateNext();
            while (result != null) {
                if (nodes === null) {
                    nodes = new Array();
                }         
                nodes.push(result);           
                result = xpresult.iterateNext();                
            }
        }
        return nodes;
    }-*/;
    
    /**
     * Return the first node results to an XPath query.  The nodes are returned as a 
     * <code>JavaScriptObject</code>s.
     * 
     * @param node the XML node to query
     * @param path the XPath expression
     * @return the first matching node or <code>null</code> is none match
     */
    public static JavaScriptObject selectSingleNode(JavaScriptObject doc, JavaScriptObject node, String path) {    
        // Same dispatch as selectNodes, keyed on whether document.evaluate is present.
        if (!browserHasXPath3()) {
            return selectSingleNodeUsingNode(node, path);            
        }
        return selectSingleNodeUsingDoc(doc, node, path);
    }
    
    
    /**
     * Internal call that implements the Native JavaScript calls to query the 
     * given node using the given path.
     * 
     * @param node the node to be queried (relative path)
     * @param path the path to be queried (relative)
     * @return the first matching <code>JavaScriptObject</code> else <code>null</code>
     */
    private static native JavaScriptObject selectSingleNodeUsingNode(JavaScriptObject node, String path) /*-{
        var results = node.selectNodes(path);
        if (results === null) {
            // No matching nodes.
            return null;
        }
        // Get the result -- need to determine to some degree what the result type is, manually it.
        var result = null;
        if (results.length === 0) {
            // No matching nodes.
        } else {
            result = results[0];
            if (result.nodeType === 2) {
                // An attribute node.
            } else if (result.nodeType === 1) {
                // An element node.
            } else {
                $wnd.alert("selectNodeUsingNode: Unknown node type of result: " + result.nodeType);
            }
        }
        return result;
    }-*/;
    
    /**
     * Reads only the first item from the iterator; a path with no match gives null.
     */
    private static native JavaScriptObject selectSingleNodeUsingDoc(JavaScriptObject doc, JavaScriptObject node, String path) /*-{    
        var result = null;               
        var xpresult = doc.evaluate(path, node, null, XPathResult.ANY_TYPE, null);
        if ((xpresult != null) && (xpresult.iterateNext != undefined)) {
            result = xpresult.iterateNext();
        }       
        return result;
    }-*/;
}
