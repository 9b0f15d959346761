/*
 * Lazily builds shared identity and trust repositories from one loaded keystore on first access.
 */
package archive;

import arc.network.secure.IdentityRepository;
import arc.network.secure.TrustRepository;

public class RepositoryProvider {
    private static IdentityRepository identityRepository;
    private static TrustRepository trustRepository;
    private static boolean initialized = false;

    /**
     * Both getters synchronize on the class, so ensureInitialized's check-then-set runs once
     * across threads.
     */
    public synchronized static IdentityRepository getIdentityRepository() {
        ensureInitialized();
        return identityRepository;
    }

    public synchronized static TrustRepository getTrustRepository() {
        ensureInitialized();
        return trustRepository;
    }

    private static void ensureInitialized() {
        if (!initialized) {
            KeyStoreLoader keyStoreLoader = new KeyStoreLoader(new ConfigLocator());
            CertificateSource keystore = new KeyStoreSourceFactory().create(keyStoreLoader.loadKeyStore());
            identityRepository = new IdentityRepository(keystore);
            trustRepository = new TrustRepository(keystore);
            // Set only after both repositories exist, so a loading exception leaves initialization
            // to retry next call.
            initialized = true;
        }
    }

}
