package arc.mf.client.xhr;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Extends XMLHttpRequest so that we can retrieve the response XML document and its root element.
 *
 */
public class XMLHttpRequest extends com.google.gwt.xhr.client.XMLHttpRequest {

    protected XMLHttpRequest() {}
    
    /**
     * Takes responseXML from responseXMLDocument when that property exists, and otherwise from the
     * request itself.
     */
    public final native JavaScriptObject responseXML() /*-{
        var xhr = this;
        if (this.responseXMLDocument != undefined) {
            xhr = this.responseXMLDocument;
        }
        return xhr.responseXML;
    }-*/;
    
    /**
     * Starts at the document element and narrows to the first mf-reply descendant when there is
     * one; the result step only applies when the node has a length of zero.
     */
    public final native JavaScriptObject rootXMLElement() /*-{
        var xhr = this;
        if ((this.responseXMLDocument != undefined) && (this.documentElement != null)) {
            xhr = this.responseXMLDocument.documentElement;
        } else {
            xhr = this.responseXML.documentElement;
        }
        // 1st check 'mf-reply'
        if (xhr != null && xhr.getElementsByTagName("mf-reply")[0] != null){
            xhr = xhr.getElementsByTagName("mf-reply")[0];
        }        
        // 2nd check MF schema "result" tag
        if (xhr != null && xhr.length == 0 && xhr.getElementsByTagName("result")[0] != null){
            xhr = xhr.getElementsByTagName("result")[0];
        }
        return xhr;
    }-*/;
    
    public final native String responseText() /*-{
        return this.responseText;
    }-*/;
    
    /**
     * This is an overlay cast, so the object is the same native request that GWT created.
     */
    public static XMLHttpRequest create() {
        return (XMLHttpRequest)com.google.gwt.xhr.client.XMLHttpRequest.create();
    }
}
