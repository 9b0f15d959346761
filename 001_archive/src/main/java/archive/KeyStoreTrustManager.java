/*
 * Adapts a CertificateSource into an X509TrustManager, fetching the source's trust manager on
 * every call. Both check methods first require the source to report trusted certificates and throw
 * ExEmptyTrustStore otherwise. An empty store therefore rejects every chain before the delegate
 * sees it. getAcceptedIssuers skips that test.
 */
package archive;

import arc.network.secure.TrustRepository;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class KeyStoreTrustManager implements X509TrustManager
{
    private final CertificateSource stores;
    
    public KeyStoreTrustManager(CertificateSource stores)
    {
        this.stores = stores;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        // Evaluated before delegation each time, so certificates added to the source later take
        // effect at once.
        if (!this.stores.hasTrustedCertificates())
        {
            throw new TrustRepository.ExEmptyTrustStore();
        }
        
        this.stores.getTrustManager().checkClientTrusted(certificates, authType);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        if (!this.stores.hasTrustedCertificates())
        {
            throw new TrustRepository.ExEmptyTrustStore();
        }
        
        this.stores.getTrustManager().checkServerTrusted(certificates, authType);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return this.stores.getTrustManager().getAcceptedIssuers();
    }
}
