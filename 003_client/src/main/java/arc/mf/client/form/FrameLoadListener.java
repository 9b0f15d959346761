/*
 * Handles the hidden iframe's load event after a form POST. Unless the request was aborted, the
 * frame's document is read as the XML reply and passed to RemoteServer with the request and
 * handler. The form and frame are then removed from the page.
 */
package arc.mf.client.form;

import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.xml.JavaScriptXmlElement;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;

public class FrameLoadListener implements LoadHandler {

    private ServiceRequest _sr;
    private HiddenIFrame _frame;
    private HiddenForm _form;
    private ResponseHandler _rh;
    
    public FrameLoadListener(ServiceRequest sr, HiddenIFrame frame, HiddenForm form, ResponseHandler rh) {
        _sr = sr;
        _frame = frame;
        _form = form;
        _rh = rh;
    }


    public void loaded() {
        // The finally block removes form and frame even when the request was aborted or response
        // processing throws.
        try {
            if (!_sr.aborted()) {
                JavaScriptObject xdoc = _frame.responseXML(); 
                // With no document there is nothing to parse, so the handler receives no response.
                if (xdoc != null) {
                    JavaScriptObject xml = _frame.rootXMLElement();
                    RemoteServer.processResponse(new JavaScriptXmlElement(xdoc, xml), _sr, _rh);
                }
            }
        } finally {
            // clean up    
            _form.destroy();
            _frame.destroy();
        }
    }
    
    public void onLoad(LoadEvent event) {
        loaded();
    }
}
