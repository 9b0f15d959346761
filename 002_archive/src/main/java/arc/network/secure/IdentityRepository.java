/*
 * Adapts a key store to the key-manager source interface. The constructor builds one
 * KeyStoreKeyManager over the given store, and getKeyManager returns that same instance on every
 * call.
 */
package arc.network.secure;

import archive.DefaultCredentialCache;
import archive.CredentialCache;
import archive.KeyStoreKeyManager;
import archive.KeyManagerSource;
import archive.KeyStoreBase;

import javax.net.ssl.X509KeyManager;

public class IdentityRepository implements KeyManagerSource {
   private final CredentialCache cache = new DefaultCredentialCache();
   private final KeyStoreBase keyStore;
   private X509KeyManager keyManager;

    public IdentityRepository(KeyStoreBase keystore) {
      this.keyStore = keystore;
      this.keyManager = new KeyStoreKeyManager(this.keyStore);
    }

    @Override
    public X509KeyManager getKeyManager() {
      return this.keyManager;
    }
  }
