/*
 * Keeps idle sessions of one ServerClient on a stack for reuse: acquire pops the most recently
 * released one or wraps a fresh session in a PooledConnection, and release pushes a connection
 * back only when it supports retry.
 */
package archive;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.Stack;

public class ConnectionPool {

    public ConnectionPool(ServerClient client) {
        this.client = client;
        this.pool = new Stack();
    }

    public ServerClient getClient() {
        return this.client;
    }

    /**
     * Synchronized with release so two threads never pop the same pooled connection.
     */
    public synchronized ServerConnection acquire() {
        ServerConnection result;
        if (this.pool.isEmpty()) {
            ServerConnection connection = client.createSession();
            result = new PooledConnection(this, connection);
        }
        else {
            result = (ServerConnection) pool.pop();
        }
        return result;
    }

    /**
     * Closes the wrapped session of every idle connection for the client; connections handed out
     * at the time are not touched.
     */
    public void drain() throws IOException {
        while (this.pool.isEmpty() == false) {
            PooledConnection pconn = (PooledConnection) this.pool.pop();
            ServerConnection conn = pconn.getConnection();
            conn.onClose(true);
        }
    }

    synchronized final void release(ServerConnection aConnection) {
        if (aConnection.supportsRetry()) {
            this.pool.push(aConnection);
        }
    }

    private ServerClient client;
    private Stack pool;
}
