/*
 * Session wrapper handed out by ConnectionPool. Receive, send and logon go to the underlying
 * session. A non-final disconnect may put the wrapper back in its pool when the underlying session
 * can still reconnect. It is the wrapper, not the underlying session, that sits in the pool's idle
 * stack.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.net.SocketException;

public class PooledConnection extends ServerSession
{
    private ConnectionPool pool;
    private ServerSession delegate;
    
    public PooledConnection(ConnectionPool pool,ServerSession delegate)
    {
        // The superclass gets the pool's client, so the wrapper acts as a session of the same
        // client as the session it wraps.
        super(pool.getClient());
        
        this.pool=pool;
        this.delegate=delegate;
    }
    
    public ServerSession getDelegate()
    {
        return delegate;
    }
    
    @Override
    protected RecordSource receivePacket(int timeout) throws ServerClient.ExReceiveTimeout,ServerClient.ExRetry,SocketException
    {
        return delegate.receivePacket(timeout);
    }
    
    @Override
    protected void sendRequest(RecordList records,ByteSink buffer) throws ServerClient.ExRetry,IOException
    {
        delegate.sendRequest(records,buffer);
    }
    
    @Override
    protected void onLogon(ServerSession session,boolean fresh) throws ServerClient.ExAuthenticationFailure,ServerClient.ExNoLicence,ServerClient.ExNotAuthorized,ServerClient.ExNotConnected,ServerClient.ExServer,ServerClient.ExSessionInvalid,ExSyntaxError,XPath.ExInvalid,IOException
    {
        // Passes this wrapper instead of the given session, so logon work on the delegate sees the
        // pooled object.
        delegate.onLogon(this,fresh);
    }
    
    @Override
    protected void onDisconnect(boolean fresh) throws IOException
    {
        if (fresh)
        {
            // Close the underlying session for good.
            delegate.onDisconnect(true);
        }
        else
        {
            // Hand this session back to the pool while the underlying one is still usable.
            if (delegate.shouldReconnect())
            {
                pool.release(this);
            }
        }
    }
}
