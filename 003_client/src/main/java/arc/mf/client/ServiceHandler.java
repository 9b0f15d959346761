package arc.mf.client;

import arc.mf.client.xhr.AjaxResponseHandler;
import arc.mf.client.xml.XmlElement;

/**
 * A service handler central to a remote server. This stands in between the xhr
 * and the actual client.
 * 
 */
class ServiceHandler implements AjaxResponseHandler {

    /**
     * Connects one AJAX call to its request and handler. Transport errors go straight to the
     * handler, so such requests are never marked complete.
     */
    private ServiceRequest _r;
    private ResponseHandler _rh;

    public ServiceHandler(ServiceRequest r, ResponseHandler rh) {
        _r = r;
        _rh = rh;
    }

    public void processResponse(XmlElement re) {
        /*
         * Relate request and handler
         */
        RemoteServer.processResponse(re, _r, _rh);
    }

    public void processError(Throwable re) {
        // _rh must be non-null.
        _rh.processError(re);
    }
}
