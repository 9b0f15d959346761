/*
 * Wraps a browser XMLHttpRequest to POST an XML request and report the reply through an
 * AjaxResponseHandler. open must come first, since it registers this object for ready-state
 * events; send stores the handler those events report to. Only the completed state produces a
 * callback, after which the handler registration is removed.
 */
package arc.mf.client.xhr;

import arc.mf.client.xml.JavaScriptXmlElement;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;

public class XHttpAjaxRequest implements AjaxRequest, ReadyStateChangeHandler {

    private String _url;

    private XMLHttpRequest _xhr;

    private boolean _aborted;

    private AjaxResponseHandler _rh;

    public XHttpAjaxRequest(XMLHttpRequest xhr) {
        this._xhr = xhr;
        _aborted = false;
    }

    @Override
    public void open(String url) {
        _url = url;
        _xhr.open("POST", _url);
        _xhr.setRequestHeader("Content-Type", "text/xml");
        _xhr.setOnReadyStateChange(this);
    }

    @Override
    public void send(String request, AjaxResponseHandler rh) {
        this._rh = rh;
        _xhr.send(request);
    }

    @Override
    public boolean aborted() {
        return _aborted;
    }

    @Override
    public void abort() {
        if (_aborted) {
            return;
        }
        _aborted = true;
        _xhr.abort();
        // Removing the handler stops any later ready-state event from reaching this object.
        _xhr.clearOnReadyStateChange();
    }

    @Override
    public void onReadyStateChange(com.google.gwt.xhr.client.XMLHttpRequest gxhr) {

        // The GWT XMLHttpRequest is a JavaScript overlay, so this cast only adds the XML reply
        // helpers.
        XMLHttpRequest xhr = (XMLHttpRequest) gxhr;
        if (aborted()) {
            return;
        }

        // State 4 is the completed request; earlier states are ignored.
        if (xhr.getReadyState() == 4) {
            if (xhr.getStatus() == 500) {
                _rh.processError(new Exception("Internal Service Error: " + xhr.getStatusText()));
            } else if (xhr.getStatus() == 200 || xhr.getStatus() == 0) {
                // The response may not contain an XML document.
                JavaScriptObject xdoc = xhr.responseXML();
                if (xdoc == null) {
                    String html = xhr.responseText();
                    int status = xhr.getStatus();
                    _rh.processError(new arc.mf.client.xhr.ExCommunicationFailure());
                } else {
                    JavaScriptObject xml = xhr.rootXMLElement();
                    _rh.processResponse(new JavaScriptXmlElement(xdoc, xml));
                }

            } else {
                // Any other status, e.g. 404 with text Not Found, gives the message "Communication
                // error: (code=404) Not Found".
                _rh.processError(new Exception("Communication error: (code=" + xhr.getStatus()
                        + ") " + xhr.getStatusText()));
            }
            xhr.clearOnReadyStateChange();
        }
    }

}
