package arc.network.secure;

import java.security.cert.CertificateException;

/**
 * A CertificateException, so it travels through certificate checking paths with a fixed message.
 */
public class TrustRepository$ExEmptyTrustStore extends CertificateException {
    public TrustRepository$ExEmptyTrustStore() {
        super("KeyStore contains no trusted certificates");
    }
}
