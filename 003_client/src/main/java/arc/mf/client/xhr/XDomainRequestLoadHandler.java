/*
 * Callback run by the native onload event, receiving the finished request.
 */
package arc.mf.client.xhr;

public interface XDomainRequestLoadHandler {
    public void loaded(XDomainRequest xdr) throws Throwable;
}
