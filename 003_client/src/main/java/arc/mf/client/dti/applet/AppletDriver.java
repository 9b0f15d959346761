package arc.mf.client.dti.applet;

import com.google.gwt.dom.client.Element;

/**
 * Thin bridge to the page element's own methods; each call runs in JavaScript against the element
 * passed in, so that element must expose the named method.
 */
public class AppletDriver {
	
	
	
	native public static boolean ready(Element e) /*-{
    	return String(e.isReady()) == "true";
    }-*/;
	
	native public static boolean agentIsRunning(Element e) /*-{
		return String(e.agentIsRunning()) == "true";
	}-*/;
	
	native public static String readyAsString(Element e) /*-{
		return e.isReady();
	}-*/;

	native public static int agentPortNumber(Element e, String transport) /*-{
       return parseInt(e.agentPortNumber(transport)) || 0;
    }-*/;
	
	native public static int agentSecurePortNumber(Element e, String transport) /*-{
       return parseInt(e.agentSecurePortNumber(transport)) || 0;
    }-*/;
    
    /**
     * Returns 1 (true), 0 (false) or 3 (maybe, while the agent is launched) rather than the applet's text.
     */
    native public static int haveLocalFileAccess(Element e) /*-{
    	var a = String(e.haveLocalFileAccess());
    	return a == "true" ? 1 : (a == "false" ? 0 : 3);
    }-*/;
    
    native public static boolean reconnectToAgent(Element e) /*-{
        return String(e.reconnectToAgent()) == "true";
    }-*/;
	
	native public static String proxyHost(Element e) /*-{
	    return e.proxyHost();
	}-*/;

	native public static int proxyPort(Element e) /*-{
	    return parseInt(e.proxyPort()) || -1;
	}-*/;
	
	native public static String sendRequestToAgent(Element e, String xml ) /*-{    
		return e.sendRequestToAgent(xml);
	}-*/;
	
	/**
	 * The callback is passed as a string, not a function, and is handed to the element unchanged.
	 */
	native public static String sendAsyncRequestToAgent(Element e, String request, String callback ) /*-{    
		return e.sendRequestToAgentAsync(request,callback);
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
