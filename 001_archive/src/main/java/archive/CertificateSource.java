/*
 * Exposes a key manager, a trust manager, and whether any trusted certificates exist.
 */
package archive;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public interface CertificateSource
{
    X509KeyManager getKeyManager();
    
    X509TrustManager getTrustManager();
    
    boolean hasTrustedCertificates();
}
