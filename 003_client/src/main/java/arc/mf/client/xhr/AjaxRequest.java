/*
 * Contract for a POST request: open with a URL, send with a handler, abort.
 */
package arc.mf.client.xhr;

public interface AjaxRequest {
    
    public void open(String url);
    public void send(String request, AjaxResponseHandler rh);
    public boolean aborted();
    public void abort();
    
}
