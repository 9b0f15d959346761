/*
 * Callbacks RemoteServer fires when server contact is lost and later regained.
 */
package arc.mf.client;

public interface ServerConnectivityListener {

    /**
     * Fires once per outage; further failures stay silent until reconnection.
     */
    public void disconnected();

    public void connected();
}
