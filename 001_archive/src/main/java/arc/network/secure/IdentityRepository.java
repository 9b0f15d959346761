/*
 * Exposes an X509KeyManager created once, in the constructor, from the supplied certificate
 * source. It also declares four unchecked exception types for identity errors, none of which
 * carries state.
 */
package arc.network.secure;

import archive.CertificateSource;
import archive.DefaultMarker;
import archive.IdentityStore;
import archive.KeyStoreKeyManager;
import archive.Marker2;

import javax.net.ssl.X509KeyManager;

public class IdentityRepository implements IdentityStore {
    private final Marker2 cache;
    private X509KeyManager keyManager;
    private final CertificateSource certificateSource;

    public IdentityRepository(CertificateSource certificateSource) {
        this.cache = new DefaultMarker();
        this.certificateSource = certificateSource;
        // The key manager is built from the certificateSource field, so that field must be
        // assigned first. getKeyManager returns this same instance on every call.
        this.keyManager = new KeyStoreKeyManager(this.certificateSource);
    }

    @Override
    public X509KeyManager getKeyManager() {
        return this.keyManager;
    }

    public static class ExIdentityAlreadyExists extends RuntimeException {
    }

    public static class ExIdentityInvalidType extends RuntimeException {
    }

    public static class ExIdentityMultipleFound extends RuntimeException {
    }

    public static class ExIdentityNotFound extends RuntimeException {
    }
}
