/*
 * Callback run by the native onerror event of an XDomainRequest.
 */
package arc.mf.client.xhr;

public interface XDomainRequestErrorHandler {
    public void error(XDomainRequest xdr);
}
