/*
 * Yields a trust manager: the one from a supplied base store when present, otherwise the platform
 * default, which is built anew on every call with no caching.
 */
package archive;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustManagerFactory implements TrustStore
{
    private final TrustStore base;
    
    public DefaultTrustManagerFactory()
    {
        this(null);
    }
    
    public DefaultTrustManagerFactory(TrustStore base)
    {
        this.base = base;
    }
    
    @Override
    public X509TrustManager getTrustManager()
    {
        X509TrustManager base;
        
        if (this.base == null)
        {
            base = platformTrustManager();
        }
        else
        {
            base = this.base.getTrustManager();
        }
        
        return base;
    }
    
    private static X509TrustManager platformTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JDK's default trust material.
            factory.init((KeyStore) null);
            
            // Returns the first X509 manager found; a set with none ends in IllegalStateException,
            // and algorithm or init errors are rethrown unchecked.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
            
            throw new IllegalStateException("No X509TrustManager available");
        }
        catch (GeneralSecurityException e)
        {
            throw Exceptions.unchecked(e);
        }
    }
}
