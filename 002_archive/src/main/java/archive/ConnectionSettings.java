/*
 * Holds connection options, starting uncompressed, with no host, user, proxy or listeners, a
 * 24-hour max age and a 1000 ms timeout. Values are read through getters, and only the handler and
 * the listener with its timeout can be changed after construction.
 */
package archive;

public class ConnectionSettings {
    private boolean compressed;
    private String host;
    private String user;
    private int maxAgeHours;
    private ItemListener2 proxy;
    private TaskListener listener;
    private ProgressListener handler;
    private int timeoutMillis;

    public ConnectionSettings() {
        compressed = false;
        host = null;
        user = null;
        maxAgeHours = 24;
        proxy = null;
        listener = null;
        handler = null;
        timeoutMillis = 1000;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public String getHost() {
        return host;
    }

    public ItemListener2 getProxy() {
        return proxy;
    }

    public TaskListener getListener() {
        return listener;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets the listener and timeout in one call, so the stored timeout always pairs with the
     * latest listener.
     */
    public void setListenerWithTimeout(TaskListener listener, int timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    public ProgressListener getHandler() {
        return handler;
    }

    public void setHandler(ProgressListener handler) {
        this.handler = handler;
    }

    public String getUser() {
        return user;
    }

    public int getMaxAgeHours() {
        return maxAgeHours;
    }
}
