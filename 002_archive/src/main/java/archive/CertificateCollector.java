/*
 * Trust listener that keeps its own copy of the latest trusted server certificate chain until
 * clear() empties it; client chains are ignored.
 */
package archive;

import java.security.cert.X509Certificate;

public class CertificateCollector implements TrustListener {

    private X509Certificate[] certificates;

    CertificateCollector() {
        certificates = null;
    }

    public synchronized void clear() {
        certificates = null;
    }

    @Override
    public void onClientTrusted(X509Certificate[] chain, String authType) {
        // Client certificate chains are ignored.
    }

    @Override
    public synchronized void onServerTrusted(X509Certificate[] chain,
            String authType) {
        // Copying the array means later changes to the caller's array do not alter the stored
        // chain.
        certificates = new X509Certificate[chain.length];
        System.arraycopy(chain, 0, certificates, 0, chain.length);
    }

}
