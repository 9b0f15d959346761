package arc.mf.client.dti.applet;

import com.google.gwt.dom.client.Element;

/**
 * Thin bridge to the page element's own methods; each call runs in JavaScript against the element
 * passed in, so that element must expose the named method.
 */
public class AppletDriver {
	
	
	
	native public static boolean ready(Element e) /*-{
    	return e.ready();
    }-*/;
	
	native public static boolean agentIsRunning(Element e) /*-{
		return e.isRunning();
	}-*/;
	
	native public static String readyAsString(Element e) /*-{
		return e.readyAsString();
	}-*/;

	native public static int agentPortNumber(Element e, String transport) /*-{
       return e.port(transport);
    }-*/;
	
	native public static int agentSecurePortNumber(Element e, String transport) /*-{
       return e.securePort(transport);
    }-*/;
    
    /**
     * Returns 1 or 0 rather than a boolean; any truthy result from the element counts as 1.
     */
    native public static int haveLocalFileAccess(Element e) /*-{
    	var n = 0;
    	if ( e.haveLocalFileAccess()) {
    		n = 1;
    	}
    	return n;
    }-*/;
    
    native public static boolean reconnectToAgent(Element e) /*-{
        return e.reconnectToAgent();
    }-*/;
	
	native public static String proxyHost(Element e) /*-{
	    return e.proxyHost();
	}-*/;

	native public static int proxyPort(Element e) /*-{
	    return e.proxyPort();
	}-*/;
	
	native public static String sendRequestToAgent(Element e, String xml ) /*-{    
		return e.sendRequest(xml);
	}-*/;
	
	/**
	 * The callback is passed as a string, not a function, and is handed to the element unchanged.
	 */
	native public static String sendAsyncRequestToAgent(Element e, String request, String callback ) /*-{    
		return e.sendAsyncRequest(request,callback);
	}-*/;
	
	/**
	 * Declared void, so whatever the element returns is dropped.
	 */
	native public static void useHeavyDropZone(Element e) /*-{
		return e.useHeavyDropZone();
	}-*/;
	
	native public static void showDropZoneAt(Element e, int x, int y) /*-{
		return e.showDropZoneAt(x,y);
	}-*/;
	
	native public static void hideDropZone(Element e) /*-{
		return e.hideDropZone();
	}-*/;
	
	native public static String droppedFiles(Element e) /*-{
		return e.droppedFiles();
	}-*/;
		
	native public static void setHttpCookie(Element e, String values) /*-{
		return e.setHttpCookie(values);
	}-*/;
	
	native public static void terminateAgent(Element e) /*-{
		return e.terminateAgent();
	}-*/;

}
