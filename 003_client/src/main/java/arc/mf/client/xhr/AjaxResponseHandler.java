/*
 * Callback that receives a parsed XML reply or the failure of a request.
 */
package arc.mf.client.xhr;

import arc.mf.client.xml.XmlElement;

public interface AjaxResponseHandler {
   
    public void processResponse(XmlElement response);
    public void processError(Throwable t);
}
