package arc.mf.client;

import arc.mf.client.xml.XmlElement;

import java.util.List;

/**
 * Service callback interface. Specifies the methods that will be called when a
 * service response (or error) is returned.
 * 
 */
public interface ResponseHandler {

    /**
     * Called when the service generates a response.
     * 
     * @param xe
     *            The xml "result" element.
     * @param outputs
     *            The outputs.
     */
    public void processResponse(XmlElement xe, List<Output> outputs);

    /**
     * Called when the service generates an error.
     * 
     * @param t
     *            The error cause
     */
    public void processError(Throwable t);
}
