package archive;

import arc.mf.client.ServerClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

public class TransformerCache
{
    /**
     * Stays null until setLoader, so getTransformer throws before it is called.
     */
    static Map cache = null;
    static TransformProvider loader = null;

    /**
     * @param loader The loader to set.
     */
    public static void setLoader(TransformProvider loader)
    {
        // Each setLoader call also drops all cached transformers.
        cache = new HashMap();
        TransformerCache.loader = loader;
    }

    /**
     * 
     * @param name          The name of the Transformer.
     * @return the cached or newly loaded Transformer, or null if none could be loaded
     * @throws ServerClient.ExAuthenticationFailure
     * @throws ServerClient.ExNoLicence
     * @throws ServerClient.ExNotAuthorized
     * @throws ServerClient.ExNotConnected
     * @throws ServerClient.ExServer
     * @throws ServerClient.ExSessionInvalid
     * @throws UnsupportedEncodingException
     * @throws TransformerConfigurationException
     */
    public static Transformer getTransformer(String name)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, UnsupportedEncodingException,
            TransformerConfigurationException
    {
        Transformer transformer = null;
        transformer = (Transformer) cache.get(name);

        // Only non-null transformers are cached, so a failed load is retried next time.
        if (transformer == null && loader != null)
        {
            // Loads once per name; later calls return the same Transformer instance, shared by all
            // callers.
            transformer = loader.createTransformer(name);
            if (transformer != null)
            {
                cache.put(name, transformer);
            }
        }
        return transformer;
    }
}
