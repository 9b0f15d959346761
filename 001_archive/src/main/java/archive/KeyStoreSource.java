package archive;

import java.io.File;

/**
 * Simple implementation of a key-store source descriptor.
 *
 */
public class KeyStoreSource implements KeyStoreConfig {

    private final String name;
    private final File file;
    private final PasswordProvider passwordProvider;

    /**
     * Create a new keystore source without a name.
     * 
     * @param file The file which backs the keystore.
     */
    public KeyStoreSource(File file, PasswordProvider passwordProvider) {

        // A null name leaves getType returning null.
        this(null, file, passwordProvider);
    }

    /**
     * Create a new key store source with a given name.
     * 
     * @param name The name of the key store.
     * @param file The file which backs the keystore.
     */
    public KeyStoreSource(String name, File file, PasswordProvider passwordProvider) {

        this.name = name;
        this.file = file;
        this.passwordProvider = passwordProvider;
    }

    /**
     * The key store type, which is the name given to the constructor.
     */
    @Override
    public String getType() {
        // The name is reported as the key store type, so it should be a type name KeyStore
        // accepts, such as "PKCS12".
        return this.name;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public PasswordProvider getPasswordProvider() {
        return this.passwordProvider;
    }
}
