/*
 * Accepts connections on one server socket in a loop, passing each one to NetworkServer with the
 * secure flag, until the socket closes or something is thrown. Other threads can block in
 * awaitFinished until the loop has ended.
 */
package archive;

import java.net.ServerSocket;

class AcceptLoop implements Runnable {

    private ServerSocket serverSocket;
    private boolean secure;
    private boolean finished;

    public AcceptLoop(ServerSocket serverSocket, boolean secure) {
        this.serverSocket = serverSocket;
        this.secure = secure;
    }

    public synchronized void awaitFinished() {
        while (!finished) {
            try {
                wait();
            } catch (Throwable e) {
                // keep waiting
            }
        }
    }

    private synchronized void markFinished() {
        finished = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                NetworkServer.acceptConnection(serverSocket, secure);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs after an error as well as after a normal close, so awaitFinished callers are
            // always woken.
            markFinished();
        }
    }
}
