package arc.mf.client;

/**
 * Called with the logon request so the implementer can carry out the logon.
 */
public interface LogonHandler {

    /**
     * @param logonRequest
     *            The logon service request.
     */
    public void processLogon(ServiceRequest logonRequest);

}
