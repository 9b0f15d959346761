/*
 * Serves HTTP on one accepted socket. It wraps the socket in an HttpConnection with read and write
 * timeouts and runs request cycles until handleRequest says not to keep the connection alive or
 * the socket fails. Each request is routed through HandlerRegistry by path, redirected when its
 * handler requires https, and answered with the handler's response or with a not-found or error
 * response. The Connection headers are set to match the keep-alive decision.
 */
package archive;

import arc.http.HttpRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class HttpSocketHandler implements Runnable {

    public static final String[] protocols = {"TCP/IP", "HTTP"};

    /**
     * These are static and mutable, so a change applies to connections whose run starts
     * afterwards.
     */
    public static int readTimeout = 30000; // in millis
    public static int writeTimeout = 60000; // in millis

    private Socket socket;
    private boolean secure;

    public HttpSocketHandler(Socket socket, boolean secure) {
        this.socket = socket;
        this.secure = secure;
    }

    public Socket getSocket() {
        return this.socket;
    }

    @Override
    public void run() {
        try {
            HttpConnection conn = new HttpConnection(getSocket(), protocols);
            conn.setReadTimeout(readTimeout);
            conn.setWriteTimeout(writeTimeout);
            int port = socket.getLocalPort();
            ResponseStream in = new ResponseStream(conn.getInputStream());
            HttpWriter out = new HttpWriter(conn.getOutputStream());
            try {
                boolean keepAlive = true;
                while (keepAlive) {
                    // An exception from handleRequest skips endCycle and goes to the catch clauses
                    // below.
                    conn.beginCycle();
                    keepAlive = handleRequest(port, secure, conn, in, out);
                    conn.endCycle();
                }
            } catch (SocketException socketException) {
                // The socket was closed; nothing more to do.
            } catch (SocketTimeoutException e) {
                // The socket waited too long for the client.
                conn.onTimeout();
            } catch (Throwable e) {
                // Any other failure is handed to the connection, and close still runs in the
                // finally block.
                conn.onError(e);
            } finally {
                try {
                    conn.close();
                } catch (Throwable e) {
                    // ignored while closing
                }
            }
        } catch (Throwable e) {
            // ignored; the connection is abandoned
        }
    }

    public boolean handleRequest(int port,
                                 boolean secure,
                                 HttpConnection conn,
                                 ResponseStream in,
                                 HttpWriter out) throws IOException {
        // Start processing the request.
        conn.startRequest();
        // A null request ends the loop in run without any response being written.
        HttpRequest req = ResponseDrainer.readRequest(1, port, in);
        if (req == null) {
            // No request could be read from this connection.
            return false;
        }

        conn.beginResponse();
        req.setConnection(conn.getSocket(), secure, false);
        // Answer an "Expect: 100-continue" header before the request is handled.
        sendContinueIfExpected(req, out);

        // Keep-alive starts false and is turned on only when the connection has a positive timeout
        // and the client sent Connection: Keep-Alive.
        boolean isKeepAlive = false; // guilty until...
        boolean lingerBeforeClose = true;
        int timeout = conn.getTimeout();
        try {
            HttpResponse response = null;
            try {
                if (timeout > 0) {
                    if (req.hasHeaderValue("Connection", "Keep-Alive")) {
                        isKeepAlive = true;
                    } else {
                        isKeepAlive = false;
                    }
                }

                // Requests passing through an intermediary are never kept alive.
                if (req.hasHeader("Via")) {
                    isKeepAlive = false;
                }

                String resource = req.getPath();

                RequestHandler requestHandler = HandlerRegistry.lookup(req.getHost(), resource);
                if (requestHandler == null) {
                    response = new NotFoundResponse(resource);
                } else if (requestHandler.requiresHttps() && req.getScheme() != 2) {
                    String redirectUrl = "https://" + req.getHost();
                    int httpsPort = getForcedPort();
                    if (httpsPort > 0 && httpsPort != 443) {
                        redirectUrl += ":" + httpsPort;
                    }
                    redirectUrl += req.getRequestUri();
                    response = new RedirectResponse(redirectUrl);
                } else {
                    response = requestHandler.handle(req);
                }
            } catch (Throwable e) {
                // Timeouts escape to run, which calls onTimeout. Every other failure has its stack
                // trace printed and becomes an internal server error response.
                if (e instanceof SocketTimeoutException) {
                    // Timeouts are left to the caller.
                    throw (SocketTimeoutException) e;
                }
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                System.out.println(sw);
                response = new ErrorResponse(HttpResponse.INTERNAL_SERVER_ERROR, req.getRequestUri(), e);
            }

            if (response.getStatus().getCode() >= 400) {
                // After any error, Keep-Alive is not respected.
                isKeepAlive = false;
            }

            if (timeout == 0) {
                isKeepAlive = false;
            }

            // Have a response, set the keep-alive
            if (isKeepAlive) {
                response.setHeader("Connection", "Keep-Alive");
                // The Keep-Alive header gives the timeout in whole seconds, truncated: 15000 ms
                // becomes timeout=15 and 1500 ms becomes timeout=1.
                response.setHeader("Keep-Alive", "timeout=" + (timeout / 1000));
            } else {
                response.setHeader("Connection", "Close");
            }

            try {
                response.writeResponse(out);
            } catch (Throwable e) {
                // A failed write skips the linger, aborts the response and rethrows so that run
                // handles the failure; the finally block still releases the request.
                lingerBeforeClose = false;
                response.abort();
                throw e;
            }
        } finally {
            req.release();
        }

        // The linger happens only when the connection will close and the response was written; an
        // interrupted sleep restarts the full second.
        if (!isKeepAlive && lingerBeforeClose) {
            // Wait a second before the connection is closed.
            boolean waiting = true;
            while (waiting) {
                try {
                    Thread.sleep(1000);
                    waiting = false;
                } catch (Throwable e) {
                    // whatever, will try again.
                }
            }
        }
        return isKeepAlive;
    }

    /**
     * Returns the https port for redirects; a value of 0 or less, or 443, adds no port to the URL.
     * Subclasses may override it.
     */
    public int getForcedPort() {
        // this is a hook
        return -1;
    }

    /**
     * Only an Expect value equal to 100-continue, ignoring case, gets an interim response, and
     * other values are ignored. The response is sent before the handler runs.
     */
    private static void sendContinueIfExpected(HttpRequest req, HttpWriter out) throws IOException {
        String expectS = req.getHeader("Expect");
        if (expectS == null) {
            return;
        }
        if (expectS.equalsIgnoreCase("100-continue")) {
            ContinueResponse cr = new ContinueResponse(HttpResponse.CONTINUE);
            cr.writeResponse(out);
        }
    }

}
