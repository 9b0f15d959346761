package arc.mf.client.xhr;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay type for the native XDomainRequest object; instances come only from create().
 */
public class XDomainRequest extends JavaScriptObject {

    protected XDomainRequest(){}
    
    /**
     * Returns null when the browser has no XDomainRequest, which AjaxRequestFactory treats as the
     * signal to fall back to XMLHttpRequest.
     */
    public static native XDomainRequest create() /*-{
        if (window.XDomainRequest) {
            return new XDomainRequest();
        } else {
            return null;
        }
    }-*/;
    
    /**
     * Wraps the Java handler in a JavaScript function so that the native onload event calls
     * loaded, passing this request.
     */
    public final native void setLoadHandler(XDomainRequestLoadHandler handler) /*-{
        var xdr = this;
        this.onload = function () { handler.@arc.mf.client.xhr.XDomainRequestLoadHandler::loaded(Larc/mf/client/xhr/XDomainRequest;)(xdr); };   
    }-*/;
    
    public final native void setErrorHandler(XDomainRequestErrorHandler handler) /*-{
        var xdr = this;
        this.onerror = function () { handler.@arc.mf.client.xhr.XDomainRequestErrorHandler::error(Larc/mf/client/xhr/XDomainRequest;)(xdr); };   
    }-*/;
    
    public final native void open(String method, String url) /*-{
        this.open(method, url);
    }-*/;
    
    public final native void send(String request) /*-{
        this.send(request);
    }-*/;
    
    public final native String contentType() /*-{
        return this.contentType;
    }-*/;
    
    public final native String responseText() /*-{
        return this.responseText;
    }-*/;
    
    public final native void abort() /*-{
        this.abort();
    }-*/;
    
}
