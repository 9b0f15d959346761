/*
 * Adapts a trust store to the trust-manager source interface. The constructor builds one
 * KeyStoreTrustManager over the given store, and getTrustManager returns that same instance on
 * every call.
 */
package arc.network.secure;

import archive.DefaultCredentialCache;
import archive.CredentialCache;
import archive.KeyStoreBase;
import archive.TrustManagerSource;
import archive.KeyStoreTrustManager;

import javax.net.ssl.X509TrustManager;

public class TrustRepository implements TrustManagerSource {
  private final CredentialCache cache = new DefaultCredentialCache();
  private final KeyStoreBase trustStore;
  private X509TrustManager trustManager;

  public TrustRepository(KeyStoreBase incertus) {
    this.trustStore = incertus;
    this.trustManager = new KeyStoreTrustManager(this.trustStore);
  }

  @Override
  public X509TrustManager getTrustManager() {
     return this.trustManager;
  }
}
