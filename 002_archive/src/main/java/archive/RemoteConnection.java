/*
 * Server connection that keeps one transport socket to a remote server and sends and reads packets
 * over it. pingIfIdle() closes any current socket and opens a new one; the constructor calls it
 * first, and sendPacket() calls it again whenever needsReconnect is set. Network I/O failures set
 * that flag and surface as ServerClient.ExRetry, so the retried send starts on a fresh socket. In
 * native mode each message also carries host, port, user, password and session key.
 */
package archive;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.Network;
import arc.network.transport.TransportLayer;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;

public class RemoteConnection extends ServerConnection {

    private Connection connection;

    private InetAddress remoteAddress;

    private String remoteName;

    /**
     * Native mode sends through Network.sendMessage() and parses replies with error checks;
     * otherwise raw streams are used both ways.
     */
    private boolean nativeNetwork;

    private int maxAttempts;

    private boolean needsReconnect;

    /**
     * SystemTime milliseconds of the last socket open or native send; -1 before the first connect.
     */
    private long lastConnectTime;

    /**
     * Cleared before each connect, so any chain it holds belongs to the newest connection.
     */
    private final CertificateCollector trustManager = new CertificateCollector();

    final RemoteServer server;

    public RemoteConnection(RemoteServer server) {
        super(server);
        this.server = server;
        needsReconnect = false;
        lastConnectTime = -1;
        remoteName = null;
        nativeNetwork = RemoteServer.getConfig(server).isNativeNetwork();
        maxAttempts = RemoteServer.getConfig(server).getMaxAttempts();
        // Connects at construction; a failure escapes as the original, undeclared exception.
        pingIfIdle();
    }

    @Override
    protected synchronized String getSessionHost() {
        return remoteName;
    }

    @Override
    protected synchronized boolean supportsRetry() {
        if (connection == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * lostConnection is not consulted; a repeat call is harmless because connection is nulled
     * after the first close.
     */
    @Override
    protected synchronized void onClose(boolean lostConnection)
            throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
            remoteAddress = null;
        }
    }

    @Override
    protected void sendPacket(StreamList sl, ProgressListener pl)
            throws ServerClient.ExRetry, IOException {
        // A native send of more than one part, over 10 seconds after the last connect, forces a
        // new socket first. Example: lastConnectTime 1000 and now 12500 gives 11500 > 10000.
        if (!needsReconnect && nativeNetwork && sl.getPartCount() > 1
                && (SystemTime.currentTimeMillis() - lastConnectTime) > 10000) {
            needsReconnect = true;
        }
        if (needsReconnect) {
            pingIfIdle();
        }
        try {
            CopyMonitor throttle = null;
            if (pl != null) {
                throttle = new NetworkProgress(this, pl);
            }
            if (nativeNetwork) {
                // A non-null proxy address tells sendMessage to go through the proxy.
                boolean viaProxy = RemoteServer.getAddress(server) != null;
                String host = RemoteServer.getConfig(server).getHost();
                int port = RemoteServer.getConfig(server).getPort();
                String user = RemoteServer.getUser(server);
                String pwd = RemoteServer.getPassword(server);
                String sessionID = RemoteServer.getSessionKey(server);
                // With no session key, the configured default key is used.
                if (sessionID == null) {
                    sessionID = RemoteServer.getConfig(server)
                            .getDefaultSessionKey();
                }
                Network.sendMessage(host, port, maxAttempts, viaProxy, user, pwd,
                        sessionID, connection, sl, pl, throttle);
                // Only native sends refresh lastConnectTime, which pushes back the idle check
                // above.
                lastConnectTime = SystemTime.currentTimeMillis();
            } else {
                Network.send(connection, sl, throttle);
            }
        } catch (Network.ExIO e) {
            needsReconnect = true;
            throw new ServerClient.ExRetry(e);
        }
    }

    @Override
    protected PacketReader receivePacket(int timeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry,
            SocketException {

        // After onClose() or a failed connect there is no socket, so the caller is told to retry.
        if (connection == null) {
            throw new ServerClient.ExRetry(new Exception("Connection closed."));
        }

        // The caller's timeout is set on the socket; a SocketTimeoutException while reading
        // becomes ExReceiveTimeout.
        connection.setTimeout(timeout);
        try {
            if (!nativeNetwork) {
                return Network.wrapStream(connection.getInputStream());
            } else {
                PacketReader r = null;
                try {
                    r = Network.readReply(connection.getInputStream());
                    // An error reply is still returned, but the next send opens a new socket.
                    if (r.isError()) {
                        needsReconnect = true;
                    }
                    return r;
                } catch (Network.ExIO e) {
                    needsReconnect = true;
                    throw new ServerClient.ExRetry(e);
                }
            }
        } catch (SocketTimeoutException ex) {
            throw new ServerClient.ExReceiveTimeout();
        }
    }

    @Override
    protected void onSessionChanged(ServerConnection info, boolean destroy)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid {

        if (ServerClient.isInitialized()) {
            this.server.loadServices(info, false);
        }
    }

    /**
     * Two routes. Without a proxy address, configured addresses are tried as described below. With
     * one, the configured host is reached through the proxy using the server's credentials.
     * Success records the peer, clears needsReconnect and stamps lastConnectTime.
     */
    private void pingIfIdle() {
        try {
            onClose(true);

            InetSocketAddress address = RemoteServer.getAddress(server);
            trustManager.clear();

            SSLContext sc = null;
            if (RemoteServer.getConfig(server).isSsl()) {
                sc = RemoteServer.createSslContext(RemoteServer.getConfig(server)
                        .isVerifyPeer(), trustManager);
            }

            try {
                if (address == null) {
                    Throwable te = null;
                    // Try each address that is not disabled, stopping at the
                    // first one that connects.
                    {
                        int attempted = 0;
                        int na = RemoteServer.getConfig(server).getAddressCount();
                        long now = SystemTime.currentTimeMillis();
                        for (int i = 0; i < na; i++) {
                            try {
                                if (RemoteServer.getConfig(server).isDisabled(i)) {
                                    continue;
                                }
                                attempted++;
                                InetSocketAddress ia = RemoteServer.getConfig(server)
                                        .getSocketAddress(i);
                                connection = RemoteServer.getTransport(server).connect(
                                        ia.getAddress(), ia.getPort(),
                                        RemoteServer.getConfig(server).isSsl(), sc);
                                te = null;
                                RemoteServer.getConfig(server).clearFailure(i);
                                break;
                            } catch (Throwable ex) {
                                // Only the first error is recorded, but every failing address is
                                // marked failed with the same timestamp now.
                                if (te == null) {
                                    te = ex;
                                    RemoteServer.getConfig(server).recordError(te);
                                }
                                RemoteServer.getConfig(server).markFailed(i, now);
                            }
                        }
                        // Example: with 3 addresses, one of them disabled, attempted is 2, so if
                        // both fail this second pass runs.
                        if (connection == null && attempted != na) {
                            // Some addresses were skipped; connect to the first
                            // one the configuration allows to be retried now.
                            for (int i = 0; i < na; i++) {
                                try {
                                    if (RemoteServer.getConfig(server).tryAddress(i, now)) {
                                        InetSocketAddress ia = RemoteServer
                                                .getConfig(server).getSocketAddress(i);
                                        connection = RemoteServer.getTransport(server).connect(
                                                ia.getAddress(), ia.getPort(),
                                                RemoteServer.getConfig(server).isSsl(),
                                                sc);
                                        te = null;
                                        RemoteServer.getConfig(server).clearFailure(i);
                                        break;
                                    }
                                } catch (Throwable ex) {
                                    if (te == null) {
                                        te = ex;
                                        RemoteServer.getConfig(server).recordError(te);
                                    }
                                    RemoteServer.getConfig(server).markFailed(i, now);
                                }
                            }
                        }
                    }
                    if (connection == null) {
                        // Throws the error the configuration recorded; if there is none, a generic
                        // connect exception with a null cause is thrown.
                        te = RemoteServer.getConfig(server).takeError();
                        if (te != null) {
                            throw te;
                        } else {
                            throw new RemoteServer.ExConnect(RemoteServer.getConfig(server),
                                    te);
                        }
                    }
                } else {
                    connection = RemoteServer.getTransport(server).connect(
                            RemoteServer.getConfig(server).getHost(),
                            RemoteServer.getConfig(server).getPort(),
                            address.getAddress(), address.getPort(),
                            RemoteServer.getUser(server), RemoteServer.getPassword(server),
                            RemoteServer.getConfig(server).isSsl(), sc);
                }
            } catch (TransportLayer.ExConnect e) {
                // Transport connect failures are rewrapped with the server configuration attached.
                throw new RemoteServer.ExConnect(RemoteServer.getConfig(server),
                        e.getCause());
            }
            remoteAddress = connection.getAddress();
            // getSessionHost() returns this name, which falls back to the configured host when the
            // socket reports no address.
            remoteName = (remoteAddress == null) ? RemoteServer.getConfig(server)
                    .getHost() : remoteAddress.toString();
            needsReconnect = false;
            lastConnectTime = SystemTime.currentTimeMillis();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
