/*
 * Presents a CertificateSource as an X509KeyManager by forwarding every call to the source's
 * current key manager. The manager is fetched again on each call rather than held. So if a source
 * replaces its key manager, the next alias lookup or key request sees the new one, without
 * rebuilding this object or the SSL context that holds it.
 */
package archive;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class KeyStoreKeyManager implements X509KeyManager
{
    private final CertificateSource source;
    
    public KeyStoreKeyManager(CertificateSource source)
    {
        this.source = source;
    }
    
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        // Same shape in every method: one lookup, one delegated call, no added checks.
        return this.source.getKeyManager().getClientAliases(keyType, issuers);
    }
    
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        return this.source.getKeyManager().chooseClientAlias(keyTypes, issuers, socket);
    }
    
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return this.source.getKeyManager().getServerAliases(keyType, issuers);
    }
    
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return this.source.getKeyManager().chooseServerAlias(keyType, issuers, socket);
    }
    
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return this.source.getKeyManager().getCertificateChain(alias);
    }
    
    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return this.source.getKeyManager().getPrivateKey(alias);
    }
}
