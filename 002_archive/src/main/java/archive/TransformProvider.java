package archive;

import arc.mf.client.ServerClient;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Supplies XSLT transformers by identifier; server and session failures propagate to the caller.
 */
public interface TransformProvider {

    /**
     * Creates a transformer for the given identifier.
     * <p>
     * @param ID          The Identifier.
     * @return            A javax.xml.transform.Transformer object that can be used
     *                    to perform the appropriate transform.
     */
    public Transformer createTransformer(String ID)
        throws
            ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExServer,
            ServerClient.ExSessionInvalid,
            UnsupportedEncodingException,
            TransformerConfigurationException;

}
