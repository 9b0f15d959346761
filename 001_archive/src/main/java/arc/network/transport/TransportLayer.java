/*
 * Declares how a connection is opened: by hostname with a local address, local port, notice text,
 * client id and optional TLS context, or to an already resolved remote address. Both overloads
 * report a refused connection as ExConnect and other I/O errors as IOException.
 */
package arc.network.transport;

import arc.exception.TransientIOFailure;
import archive.Connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public abstract interface TransportLayer {

    public abstract Connection connect(String hostname, int port,
                                       InetAddress localhost, int localPort, String legalNotice,
                                       String clientId, boolean secure, SSLContext sslContext)
                        throws
                        TransportLayer.ExConnect,
                        IOException;

    public abstract Connection connect(InetAddress remotehost, int port,
                                       boolean secure, SSLContext sslContext)
                        throws
                        TransportLayer.ExConnect,
                        IOException;

    /**
     * The connection to the given address and port was refused. The original failure is kept as
     * the cause.
     */
    public static class ExConnect extends TransientIOFailure {
        public ExConnect(InetAddress address, int port, Throwable cause) {
            // The address is printed with InetAddress.toString, which gives
            // hostname/literal-address, so the message shows the hostname whenever one is known.
            super("Cannot connect to " + address + " using port " + port, cause);
        }
    }
}
