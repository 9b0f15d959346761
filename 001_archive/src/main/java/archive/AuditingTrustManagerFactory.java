/*
 * Adds auditing to another trust store: each getTrustManager call fetches the delegate's current
 * manager and wraps it in a new ListeningTrustManager, so the listener hears of every chain that
 * passes its checks.
 */
package archive;

import javax.net.ssl.X509TrustManager;

public class AuditingTrustManagerFactory implements TrustStore
{
    private final TrustStore delegate;
    private final TrustListener listener;
    
    public AuditingTrustManagerFactory(TrustStore delegate, TrustListener listener)
    {
        this.delegate = delegate;
        this.listener = listener;
    }
    
    @Override
    public X509TrustManager getTrustManager()
    {
        return new ListeningTrustManager(this.delegate.getTrustManager(), this.listener);
    }
}
