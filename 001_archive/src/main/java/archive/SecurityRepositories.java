package archive;

import arc.network.secure.IdentityRepository;
import arc.network.secure.TrustRepository;

/**
 * Shared access to the identity and trust repositories.
 */
public class SecurityRepositories
{
    /** The identity repository. */
    private static IdentityRepository identities;

    /** The trust repository. */
    private static TrustRepository trust;

    /** True if the repositories have been initialized. */
    private static boolean initialized;

    public static synchronized IdentityRepository getIdentities()
    {
        ensureInitialized();
        return identities;
    }

    public static synchronized TrustRepository getTrust()
    {
        ensureInitialized();
        return trust;
    }

    private static void ensureInitialized()
    {
        // Both getters are synchronized on the class, so the repositories are built once and share
        // one certificate store.
        if (!initialized)
        {
            ConfigSource config = new ConfigSource(new ConfigLocator());
            CertificateSource store = new CertificateSourceFactory().create(config.getConfiguration());

            identities = new IdentityRepository(store);
            trust = new TrustRepository(store);
            // The flag is set last, so if configuration or store creation throws, the next call
            // retries.
            initialized = true;
        }
    }
}
