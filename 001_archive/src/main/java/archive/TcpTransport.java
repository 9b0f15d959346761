/*
 * Opens TCP connections, optionally under TLS and optionally through an HTTP proxy, and returns
 * them as SocketLink objects. Both public connect methods feed one private routine: one passes a
 * resolved address, the other a host name plus proxy settings. With TLS and a proxy, a plain
 * socket first reaches the proxy. An HTTP CONNECT request then opens a tunnel, and TLS is layered
 * over that socket.
 */
package archive;

import arc.network.transport.TransportLayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public class TcpTransport implements TransportLayer
{
    /**
     * Shared instance; the class holds no fields, so one object serves all callers.
     */
    public static final TcpTransport INSTANCE=new TcpTransport();

    // TransportLayer Implementation --------------------------------------------

    @Override
    public Connection connect(InetAddress address,int port,boolean encryption,SSLContext context) throws TransportLayer.ExConnect,IOException
    {
        return connectSocket(address,null,port,null,-1,null,null,encryption,context);
    }

    @Override
    public Connection connect(String host,int port,InetAddress proxy,int proxyPort,String proxyUser,String proxyPass,boolean encryption,SSLContext context) throws TransportLayer.ExConnect,IOException
    {
        return connectSocket(null,host,port,proxy,proxyPort,proxyUser,proxyPass,encryption,context);
    }

    private Connection connectSocket(InetAddress address,String host,int port,InetAddress proxy,int proxyPort,String proxyUser,String proxyPass,boolean encryption,SSLContext context) throws TransportLayer.ExConnect,IOException
    {
        boolean proxyRequested=proxy!=null;
        Socket socket=null;

        if (encryption)
        {
            SSLSocketFactory socketFactory=context.getSocketFactory();

            SSLSocket tunnel=null;

            if (proxyRequested)
            {
                boolean success=false;

                // Plain socket to the proxy; TLS goes on only after the CONNECT exchange.
                Socket base=new Socket(proxy,proxyPort);

                try
                {
                    sendProxyConnect(base,host,port,proxyUser,proxyPass);

                    success=true;
                }
                finally
                {
                    // The proxy socket is closed only when the CONNECT exchange threw. On success
                    // it lives on beneath the TLS socket.
                    if (success==false)
                    {
                        base.close();
                    }
                }

                // The true flag means closing the TLS socket also closes the proxy socket beneath
                // it.
                tunnel=(SSLSocket) socketFactory.createSocket(base, host, port, true);
            }
            else
            {
                tunnel=(SSLSocket) (address!=null?socketFactory.createSocket(address, port):socketFactory.createSocket(host, port));
            }

            // Forces the handshake now, so certificate or protocol errors surface from connect
            // rather than on the first read or write.
            tunnel.startHandshake();

            socket=tunnel;
        }
        else
        {
            socket=new Socket();

            InetSocketAddress socketAddress;

            // Without TLS the socket connects straight to the proxy address, and no CONNECT
            // request is sent.
            if (proxyRequested)
            {
                socketAddress=new InetSocketAddress(proxy,proxyPort);
            }
            else
            {
                socketAddress=address!=null?new InetSocketAddress(address,port):new InetSocketAddress(host,port);
            }

            try
            {
                socket.connect(socketAddress);
            }
            catch(ConnectException e)
            {
                throw new TransportLayer.ExConnect(address,port,e);
            }
        }

        socket.setPerformancePreferences(0,1,2);
        socket.setReuseAddress(true);
        socket.setKeepAlive(true);

        // The address is null when connecting by host name, so the link then reports no address.
        return new SocketLink(socket,address,port);
    }

// ~Private Methods ----------------------------------------------------------

    private void sendProxyConnect(Socket socket,String host,int port,String proxyUser,String proxyPass) throws IOException
    {
        PrintOutput printer=new PrintOutput(socket.getOutputStream());

        String authEnc=null;

        if (proxyUser!=null && !proxyUser.isEmpty())
        {
            // Basic credentials encode user:password, with an empty password when none is given;
            // e.g. user u and no password encode u:. Nothing is added for a null or empty user.
            authEnc=Base64.encode(proxyUser+":"+(proxyPass!=null?proxyPass:""));
        }

        String request="CONNECT "+host+":"+port+" HTTP/1.0"+"\n";

        if (authEnc!=null)
        {
            request+="Proxy-Authorization: Basic "+authEnc+"\r\n";
        }

        request+="User-Agent: "+HttpURLConnection.userAgent+"\r\n";

        // The extra line break ends the header block.
        printer.write(request+"\r\n");
        printer.flush();

        // Runs before the caller layers TLS on this socket, so anything read here is consumed
        // before the handshake.
        ResponseDrainer.readResponse(new ResponseStream(socket.getInputStream()));
    }
}
