/*
 * Loads a key store of a given type from a file, lazily and once: the first loadKeyStore call
 * builds it and later calls return the cached instance. An existing file is read with the
 * provider's password. A missing file instead yields an empty store, after its parent directories
 * are created. Any failure surfaces as ExKeyStoreProblem.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

public class FileKeyStoreSource extends KeyStoreManager
{
    private final String type;
    private final File file;
    private final PasswordProvider passwordProvider;
    private KeyStore keyStore;
    
    public FileKeyStoreSource(String type,File file,PasswordProvider passwordProvider)
    {
        this.type = type;
        this.file = file;
        this.passwordProvider = passwordProvider;
    }
    
    @Override
    protected synchronized KeyStore loadKeyStore()
    {
        // The method lock makes concurrent first calls build a single store; if building throws,
        // the field stays null and the next call tries again.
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
            
            if (this.file.exists())
            {
                keyStore.load(openFileStream(), getPasswordProvider().getPassword());
            }
            else
            {
                File parent = this.file.getParentFile();
                
                if (parent != null)
                {
                    parent.mkdirs();
                }
                
                // A null parameter initialises an empty store of the requested type.
                keyStore.load(null);
            }
            
            return keyStore;
        }
        catch (Exception e)
        {
            throw new ExKeyStoreProblem("Could not load KeyStore", e);
        }
    }
    
    private InputStream openFileStream()
    {
        try
        {
            return new FileInputStream(this.file);
        }
        catch (FileNotFoundException e)
        {
            throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", this.file), e);
        }
    }
}
