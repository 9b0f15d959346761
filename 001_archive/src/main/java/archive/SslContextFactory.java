/*
 * Builds a fresh TLS SSLContext on each call from an optional key manager source and an optional
 * trust manager source.
 */
package archive;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory
{
    private final IdentityStore keyManagerProvider;
    private final TrustStore trustManagerProvider;
    
    public SslContextFactory(IdentityStore keyManagerProvider, TrustStore trustManagerProvider)
    {
        this.keyManagerProvider = keyManagerProvider;
        this.trustManagerProvider = trustManagerProvider;
    }
    
    public SSLContext createContext()
    {
        KeyManager[] keyManagers;
        
        if (this.keyManagerProvider == null)
        {
            // A null array tells SSLContext.init to use the defaults of the installed providers;
            // the same holds for the trust managers below.
            keyManagers = null;
        }
        else
        {
            keyManagers = new KeyManager[]{keyManagerProvider.getKeyManager()};
        }
        
        TrustManager[] trustManagers;
        
        if (this.trustManagerProvider == null)
        {
            trustManagers = null;
        }
        else
        {
            trustManagers = new TrustManager[]{trustManagerProvider.getTrustManager()};
        }
        
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            // The null random source selects the default SecureRandom; any failure here is
            // rethrown unchecked.
            context.init(keyManagers, trustManagers, null);
            
            return context;
        }
        catch (Exception e)
        {
            throw Exceptions.unchecked(e);
        }
    }
}
