/*
 * Sends a POST through a native XDomainRequest and turns its load and error events into
 * AjaxResponseHandler calls. The constructor registers this object for both events, and send
 * stores the handler they report to. The text of a loaded reply is parsed into an XmlElement.
 */
package arc.mf.client.xhr;

import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlElement;

/**
 * Cross-domain request using the XDomainRequest of Microsoft Internet Explorer 8+
 */
public class XDomainAjaxRequest implements AjaxRequest, XDomainRequestLoadHandler, XDomainRequestErrorHandler {

    private XDomainRequest _xdr;
    private boolean _aborted;
    private AjaxResponseHandler _rh;
    
    public XDomainAjaxRequest (XDomainRequest xdr) {
        _xdr = xdr;
        _aborted = false;
        _xdr.setLoadHandler(this);
        _xdr.setErrorHandler(this);
    }
    
    public void open(String url) {
        _xdr.open("POST", url);
    }

    public void send(String request, AjaxResponseHandler rh) {
        // Once aborted, send does nothing, so the handler is never stored or called.
        if (_aborted) {
            return;
        }
        this._rh = rh;
        _xdr.send(request);       
    }

    public boolean aborted() {
        return _aborted;
    }

    public void abort() {
        if (_aborted) {
            return;
        }
        _aborted = true;
        _xdr.abort();
    }

    public void error(XDomainRequest xdr) {
        String r = xdr.responseText();
        // The native error event gives no exception, so the reply text is used as the message.
        _rh.processError(new Exception(r));
    }

    /**
     * A parse failure in XmlDoc.parse is passed to the handler as an error.
     */
    public void loaded(XDomainRequest xdr) throws Throwable {
        String r = xdr.responseText();
        XmlElement re;
        try {
            re = XmlDoc.parse(r);
        } catch (Throwable t) {
            _rh.processError(new Exception(t));
            return;
        }
        _rh.processResponse(re);
    }
    
}
