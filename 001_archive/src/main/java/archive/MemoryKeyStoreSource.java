/*
 * Provides a key store of a given type that has no backing file. It is initialised with a null
 * stream and password and uses the default password provider. The first loadKeyStore call builds
 * the store under the lock and caches it. A failure leaves it unset for a retry and surfaces as
 * ExKeyStoreProblem.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;

public class MemoryKeyStoreSource extends KeyStoreManager
{
    private final String type;
    private final PasswordProvider passwordProvider;
    private KeyStore keyStore;
    
    public MemoryKeyStoreSource(String type)
    {
        this.passwordProvider = new DefaultPasswordProvider();
        this.type = type;
    }
    
    @Override
    protected synchronized KeyStore loadKeyStore()
    {
        if (this.keyStore == null)
        {
            this.keyStore = createKeyManager();
        }
        
        return this.keyStore;
    }
    
    @Override
    protected PasswordProvider getPasswordProvider()
    {
        return this.passwordProvider;
    }
    
    private KeyStore createKeyManager()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(this.type);
            keyStore.load(null, null);
            
            return keyStore;
        }
        catch (Exception e)
        {
            throw new ExKeyStoreProblem("Could not open KeyStore", e);
        }
    }
}
