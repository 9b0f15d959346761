/*
 * Supplies the X509KeyManager that SslContextFactory places in each new SSL context.
 */
package archive;

import javax.net.ssl.X509KeyManager;

public interface IdentityStore
{
    X509KeyManager getKeyManager();
}
