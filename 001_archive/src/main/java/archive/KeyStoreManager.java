/*
 * Builds and caches the X509 key and trust managers for this certificate source from a KeyStore
 * supplied by the subclass. Each manager is created on its first request under the object's lock
 * and reused afterwards, so later changes to the store do not reach it. The key manager is
 * initialised with the password from getPasswordProvider; the trust manager needs only the store.
 * Creation failures are wrapped in ExKeyStoreProblem.
 */
package archive;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Abstract class which allows SSL KeyManagers and TrustManagers for X509 Certificates
 * to be created and accessed from an underlying KeyStore.
 * <p>
 * The KeyStore entries are accessed via a password supplied by a password provider.
 * 
 */
public abstract class KeyStoreManager implements CertificateSource {

    private X509KeyManager keyManager;
    private X509TrustManager trustManager;

    public KeyStoreManager() {
    }

    /**
     * Called on every hasTrustedCertificates call and on each manager's first creation; whether it
     * reloads from disk is up to the subclass.
     */
    protected abstract KeyStore loadKeyStore();

    protected abstract PasswordProvider getPasswordProvider();

    @Override
    public boolean hasTrustedCertificates() {

        // getCertificate also returns the first certificate of a key entry's chain, so any alias
        // holding a certificate, not only trusted-certificate entries, makes the answer true; an
        // empty store gives false.
        KeyStore keyStore = loadKeyStore();

        try {

            Enumeration e = loadKeyStore().aliases();

            while (e.hasMoreElements()) {
                if (keyStore.getCertificate((String) e.nextElement()) != null) {
                    return true;
                }
            }

            return false;

        } catch (KeyStoreException e) {

            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
    }

    @Override
    public synchronized X509KeyManager getKeyManager() {

        if (this.keyManager == null) {
            this.keyManager = createKeyManager();
        }

        return this.keyManager;
    }

    private X509KeyManager createKeyManager() {

        try {

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = loadKeyStore();

            // The provider's password unlocks the private keys; a wrong one makes init throw, and
            // that is wrapped below.
            kmf.init(ks, this.getPasswordProvider().getPassword());

            // Only the first manager from the factory is used; if it is not an X509KeyManager, the
            // ClassCastException is caught below and wrapped.
            return (X509KeyManager) kmf.getKeyManagers()[0];

        } catch (Exception e) {

            throw new ExKeyStoreProblem("Could not create KeyManager", e);
        }
    }

    @Override
    public synchronized X509TrustManager getTrustManager() {

        if (this.trustManager == null) {
            this.trustManager = createTrustManager();
        }

        return this.trustManager;
    }

    private X509TrustManager createTrustManager() {

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = loadKeyStore();

            tmf.init(ks);

            // As with the key manager, only the first trust manager is used, and a failed cast is
            // wrapped below.
            return (X509TrustManager) tmf.getTrustManagers()[0];

        } catch (Exception e) {

            throw new ExKeyStoreProblem("Could not create TrustManager", e);
        }
    }
}
