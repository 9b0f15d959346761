/*
 * Wraps a real ServerConnection for a ConnectionPool, forwarding packet sending, receiving and
 * session changes to it unchanged. Closing decides the wrapper's fate: a close for the client
 * closes the wrapped connection, while any other close returns this wrapper to the pool if the
 * wrapped connection supports retry, where acquire can hand it out again.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.xml.xpath.XPath;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExReceiveTimeout;
import arc.mf.client.ServerClient.ExRetry;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.net.SocketException;

public class PooledConnection extends ServerConnection {

    /**
     * The superclass is built from the pool's client, so the wrapper and the pool share one
     * ServerClient.
     */
    public PooledConnection(ConnectionPool aPool, ServerConnection aConnection) {
        super(aPool.getClient());

        this.owner = aPool;
        this.connection = aConnection;
    }

    public ServerConnection getConnection() {
        return connection;
    }

    protected PacketReader receivePacket(int aTimeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry,
            SocketException {
        return this.connection.receivePacket(aTimeout);
    }

    protected void sendPacket(StreamList aRequest, ProgressListener aListener)
            throws ServerClient.ExRetry, IOException {
        this.connection.sendPacket(aRequest, aListener);
    }

    protected void onSessionChanged(ServerConnection aParent, boolean aAlive)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid {
        // This wrapper, not aParent, is passed as the parent to the wrapped connection.
        this.connection.onSessionChanged(this, aAlive);
    }

    protected void onClose(boolean aForClient) throws IOException {
        // Closing for the client ends the wrapped connection and does not return the wrapper to
        // the pool.
        if (aForClient) {
            this.connection.onClose(true);
        }
        else {
            // Both this check and the pool's own supportsRetry check on the wrapper must pass for
            // the wrapper to be pooled; otherwise it is dropped.
            if (this.connection.supportsRetry()) {
                this.owner.release(this);
            }
        }
    }

    private ConnectionPool owner;
    private ServerConnection connection;
}
