/*
 * Picks a certificate source from configuration. A null type falls back to
 * KeyStore.getDefaultType. The type KeychainStore gets an in-memory source, and the config's file
 * and password are not read. Any other type gets a file-backed source.
 */
package archive;

import java.io.File;
import java.security.KeyStore;

public class KeyStoreSourceFactory
{
    public CertificateSource create(KeyStoreConfig config)
    {
        String type = config.getType();
        
        if (type == null)
        {
            type = KeyStore.getDefaultType();
        }
        
        if (isKeychainType(type))
        {
            return new MemoryKeyStoreSource(type);
        }
        else
        {
            File keyStoreFile = config.getFile();
            PasswordProvider protectiondomain= config.getPasswordProvider();
            return new FileKeyStoreSource(type, keyStoreFile, protectiondomain);
        }
    }
    
    private boolean isKeychainType(String type)
    {
        return "KeychainStore".equals(type);
    }
}
