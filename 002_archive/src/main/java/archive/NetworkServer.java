/*
 * Starts a socket server that serves only this machine. start binds a plain ServerSocket and, if
 * SSL is requested, a TLS server socket built from a JKS keystore. It reports both ports to the
 * PortListener, then blocks in runAcceptors, which runs one AcceptLoop thread per bound socket and
 * waits for each to finish. acceptConnection takes a single connection and hands it to an
 * HttpSocketHandler thread if it comes from the local host, or closes it otherwise.
 */
package archive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NetworkServer {

    /**
     * First port tried when scanning for a secure port; the scan counts upward from here.
     */
    private static int sslPort = 8443;

    /**
     * Opens the insecure port and, when requested, a secure port, reports them
     * to the listener and then serves both until their acceptor loops end.
     *
     * @return false when the server could not be started or run
     */
    public static boolean start(int defaultPort, int securePortDefault,
                                boolean useSSL, PortListener listener) {
        ServerSocket securityServerSocket = null;
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(defaultPort);
            serverSocket.setReuseAddress(true);
            if (useSSL) {
                // Zero means there is no preferred secure port, so the code goes straight to the
                // scan.
                if (securePortDefault != 0) {
                    try {
                        securityServerSocket = createSslServerSocket(securePortDefault);
                        if (securityServerSocket != null) {
                            securityServerSocket.setReuseAddress(true);
                        }
                    } catch (BindException e) {
                        // fall back to scanning below
                    }
                }
                // if standard, or non-standard failed...
                if (securityServerSocket == null) {
                    // ...scan for port
                    int port = sslPort;
                    boolean found = false;
                    // Only a BindException moves the scan to the next port: 8443 busy and 8444
                    // free ends bound to 8444. A null return (no keystore) also ends the loop,
                    // leaving no secure socket. Any other exception escapes to the outer catch.
                    while (!found) {
                        try {
                            securityServerSocket = createSslServerSocket(port);
                            if (securityServerSocket != null) {
                                securityServerSocket.setReuseAddress(true);
                            }
                            found = true;
                        } catch (BindException be) {
                            /* not yet */
                            port++;
                        }
                    }
                }
            }
            int port = serverSocket.getLocalPort();
            // The listener receives -1 when no secure socket exists.
            int securePort = securityServerSocket == null ? -1 : securityServerSocket.getLocalPort();
            listener.onPortsBound(port, securePort);
            System.out.println("Network: started on ports: " + port + " (insecure)" + " and " + securePort + " (secure)");
        } catch (Throwable e) {
            System.out.println("Network: failed to start on port "
                    + defaultPort);
            e.printStackTrace();
            return false;
        }

        try {
            // Blocks until every acceptor loop has ended, so true is returned only after serving
            // stops.
            runAcceptors(serverSocket, securityServerSocket);
            return true;
        } catch (Throwable e) {
            System.out.println("Network: failed to run on port "
                    + defaultPort);
            e.printStackTrace();
            return false;
        }
    }

    private static ServerSocket createSslServerSocket(int port) throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {

        // Get keystore; its password is a setting, like its path
        char[] storePassword = System.getProperty("dti.keystore.password", "change_me").toCharArray();
        // Create empty keystore
        KeyStore ks = KeyStore.getInstance("JKS");

        // Load keystore from specified cert store (or default)
        InputStream in;
        // When the dti.keystore property is set, that file replaces the bundled resources/.dtissl
        // keystore.
        String storePath = System.getProperty("dti.keystore");
        if (storePath == null) {
            ClassLoader loader = NetworkServer.class.getClassLoader();
            in = loader.getResourceAsStream("resources/.dtissl");
        } else {
            in = new FileInputStream(storePath);
        }
        // Returning null instead of throwing lets start carry on with only the insecure port.
        if (in == null) {
            System.out.println("Failed to local DTI ssl key store");
            return null;
        }
        // The finally block closes the stream even when loading fails, for example on a wrong
        // password.
        try {
            ks.load(in, storePassword);
        } finally {
            in.close();
        }

        // The same keystore supplies both trusted certificates and the server key.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePassword);
        SSLContext sslc = SSLContext.getInstance("TLS");
        sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces the JVM-wide default context, so later SSLContext.getDefault() callers get this
        // one.
        SSLContext.setDefault(sslc);

        // Binding can throw BindException here, which start relies on to try the next port.
        return sslc.getServerSocketFactory().createServerSocket(port);
    }

    private static void runAcceptors(ServerSocket serverSocket, ServerSocket securityServerSocket) {
        // We have to wait on all threads to complete.
        AcceptLoop insecureAcceptor = null;
        AcceptLoop secureAcceptor = null;
        // Each socket gets its own thread, so a slow accept on one port does not hold up the
        // other.
        if (serverSocket != null) {
            insecureAcceptor = new AcceptLoop(serverSocket, false);
            new Thread(insecureAcceptor).start();
        }
        if (securityServerSocket != null) {
            secureAcceptor = new AcceptLoop(securityServerSocket, true);
            new Thread(secureAcceptor).start();
        }
        // Wait for the acceptor loops to end.
        if (insecureAcceptor != null) {
            // Waits on the insecure loop first and then the secure one; both must end before this
            // method returns.
            insecureAcceptor.awaitFinished();
        }
        if (secureAcceptor != null) {
            secureAcceptor.awaitFinished();
        }
    }

    static void acceptConnection(ServerSocket serverSocket, boolean secure) throws IOException {
        try {
            Socket socket = serverSocket.accept();
            InetAddress sourcePaddr = socket.getInetAddress();
            // Comparing with getLocalHost also admits connections from this machine's non-loopback
            // address. A lookup failure there propagates as an IOException.
            if (sourcePaddr.isLoopbackAddress() ||
                    sourcePaddr.equals(InetAddress.getLocalHost())) {
                HttpSocketHandler h = new HttpSocketHandler(socket, secure);
                Thread thread = new Thread(h);
                thread.start();
            } else {
                // Only the local host may use this service.
                socket.close();
            }
        } catch (SocketException e) {
            // accept throws SocketException when the socket is closed, which is treated as a
            // normal shutdown; any other socket error is rethrown.
            if (serverSocket.isClosed()) {
                return; // just exit
            } else {
                throw e;
            }
        }
    }

}
