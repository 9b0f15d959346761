/*
 * Exposes an X509TrustManager created once, in the constructor, from the supplied certificate
 * source. It also declares one checked and four unchecked exception types for trust errors.
 */
package arc.network.secure;

import archive.CertificateSource;
import archive.DefaultMarker;
import archive.KeyStoreTrustManager;
import archive.Marker2;
import archive.TrustStore;

import javax.net.ssl.X509TrustManager;
import java.security.cert.CertificateException;

public class TrustRepository implements TrustStore {
    private final Marker2 cache;
    private X509TrustManager trustManager;
    private final CertificateSource certificateSource;

    public TrustRepository(CertificateSource certificateSource) {
        this.cache = new DefaultMarker();
        this.certificateSource = certificateSource;
        // The trust manager is built from the certificateSource field, so that field is assigned
        // first. getTrustManager returns this same instance on every call.
        this.trustManager = new KeyStoreTrustManager(this.certificateSource);
    }

    @Override
    public X509TrustManager getTrustManager() {
        return this.trustManager;
    }

    /**
     * Unlike its siblings, this is a checked CertificateException with a fixed message, so it can
     * be thrown from X509TrustManager checks that declare CertificateException.
     */
    public static class ExEmptyTrustStore extends CertificateException {
        public ExEmptyTrustStore() {
            super("KeyStore contains no trusted certificates");
        }
    }

    public static class ExTrustAlreadyExists extends RuntimeException {
    }

    public static class ExTrustInvalidType extends RuntimeException {
    }

    public static class ExTrustMultipleFound extends RuntimeException {
    }

    public static class ExTrustNotFound extends RuntimeException {
    }
}
