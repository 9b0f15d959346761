/*
 * Reuses server sessions. acquire pops an idle session, or wraps a new one from the client in a
 * PooledConnection, and release pushes a session back only when its shouldReconnect is true.
 * closeAll pops each idle session and calls onDisconnect(true) on the session underneath it.
 */
package archive;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.Stack;

public class ConnectionPool
{
    private ServerClient client;
    private Stack idleConnections;
    
    public ConnectionPool(ServerClient client)
    {
        this.client=client;
        this.idleConnections=new Stack();
    }
    
    public ServerClient getClient()
    {
        return client;
    }
    
    public synchronized ServerSession acquire()
    {
        if (idleConnections.isEmpty())
        {
            ServerSession connection=client.createConnection();
            return new PooledConnection(this,connection);
        }
        else
        {
            return (ServerSession) idleConnections.pop();
        }
    }
    
    public void closeAll() throws IOException
    {
        while(!idleConnections.isEmpty())
        {
            ((PooledConnection)idleConnections.pop()).getDelegate().onDisconnect(true);
        }
    }
    
    final synchronized void release(ServerSession connection)
    {
        if (connection.shouldReconnect())
        {
            // The stack makes reuse last-in, first-out.
            idleConnections.push(connection);
        }
    }
}
