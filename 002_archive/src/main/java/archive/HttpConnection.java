package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * One accepted socket served by HttpSocketHandler: its streams, its timeouts and the hooks the
 * handler calls around each request/response cycle.
 */
public class HttpConnection {

    private Socket socket;
    private String[] protocols;
    private int readTimeout;
    private int writeTimeout;

    public HttpConnection(Socket socket, String[] protocols) {
        this.socket = socket;
        this.protocols = protocols;
        // 0 means no timeout until setReadTimeout is called.
        this.readTimeout = 0;
        this.writeTimeout = 0;
    }

    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Reads from the socket give up after this many milliseconds; 0 waits forever.
     */
    public void setReadTimeout(int millis) throws SocketException {
        this.readTimeout = millis;
        // A blocked read then throws SocketTimeoutException once the time passes; the socket stays
        // open.
        this.socket.setSoTimeout(millis);
    }

    /**
     * Kept for the caller; a plain socket has no write timeout to set.
     */
    public void setWriteTimeout(int millis) {
        this.writeTimeout = millis;
    }

    /**
     * The read timeout, which is also how long a kept-alive connection waits for the next request.
     */
    public int getTimeout() {
        return this.readTimeout;
    }

    public InputStream getInputStream() throws IOException {
        // The socket's own stream; closing it closes the socket.
        return this.socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    // Hooks around each request/response cycle; nothing to do for a plain socket.
    public void beginCycle() {
    }

    public void endCycle() {
    }

    public void startRequest() {
    }

    public void beginResponse() {
    }

    public void onTimeout() {
    }

    public void onError(Throwable e) {
        // Printed to System.out, where the program writes its messages; the connection is not
        // closed here.
        e.printStackTrace(System.out);
    }

    public void close() throws IOException {
        // Closing the socket also closes the streams got from it.
        this.socket.close();
    }

}
