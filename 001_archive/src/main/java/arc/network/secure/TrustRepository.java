package arc.network.secure;

import archive.CertificateSource;
import archive.DefaultMarker;
import archive.KeyStoreTrustManager;
import archive.Marker2;
import archive.TrustStore;

import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust manager that checks peer certificates, built once at construction from the given
 * certificate source.
 */
public class TrustRepository implements TrustStore {
    private final Marker2 cache;
    private X509TrustManager trustManager;
    private final CertificateSource certificateSource;

    public TrustRepository(CertificateSource certificateSource) {
        this.cache = new DefaultMarker();
        this.certificateSource = certificateSource;
        this.trustManager = new KeyStoreTrustManager(this.certificateSource);
    }

    @Override
    public X509TrustManager getTrustManager() {
        return this.trustManager;
    }
}
