/*
 * Wraps a trust manager and tells a listener about each chain the wrapped manager accepts.
 */
package archive;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class ListeningTrustManager implements X509TrustManager
{
    private final X509TrustManager delegate;
    private final TrustListener listener;
    
    public ListeningTrustManager(X509TrustManager delegate, TrustListener listener)
    {
        this.delegate = delegate;
        this.listener = listener;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        // The delegate throws on rejection, which skips the listener call, so only accepted chains
        // are reported. A listener exception still propagates even after a successful check.
        this.delegate.checkClientTrusted(certificates, authType);
        this.listener.onClientTrusted(certificates, authType);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        this.delegate.checkServerTrusted(certificates, authType);
        this.listener.onServerTrusted(certificates, authType);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Passed through unchanged; the listener is not involved.
        return this.delegate.getAcceptedIssuers();
    }
}
