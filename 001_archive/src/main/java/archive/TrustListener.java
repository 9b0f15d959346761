/*
 * Receives certificate chains with their auth-type string; ListeningTrustManager calls it after a
 * check succeeds.
 */
package archive;

import java.security.cert.X509Certificate;

public interface TrustListener
{
    void onClientTrusted(X509Certificate[] certificates, String isSsl);
    
    void onServerTrusted(X509Certificate[] certificates, String isSsl);
}
