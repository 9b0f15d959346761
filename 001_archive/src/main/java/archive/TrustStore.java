/*
 * Supplies an X509TrustManager for building SSL contexts.
 */
package archive;

import javax.net.ssl.X509TrustManager;

public interface TrustStore
{
    X509TrustManager getTrustManager();
}
