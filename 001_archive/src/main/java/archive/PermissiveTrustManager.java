/*
 * Wraps an optional X509TrustManager; getAcceptedIssuers forwards to it, or returns null when
 * constructed without one.
 */
package archive;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class PermissiveTrustManager implements X509TrustManager
{
    private final X509TrustManager delegate;
    
    public PermissiveTrustManager(X509TrustManager delegate)
    {
        this.delegate = delegate;
    }
    
    @Override
    public void checkClientTrusted(final X509Certificate[] certs, String authType)
    {
    }
    
    @Override
    public void checkServerTrusted(final X509Certificate[] certs, String authType)
    {
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // A null delegate is accepted by the constructor, so this guard keeps the call from
        // failing.
        if (this.delegate == null)
        {
            return null;
        }
        
        return this.delegate.getAcceptedIssuers();
    }
}
