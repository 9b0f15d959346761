package archive;

/**
 * The ports a running agent listens on, as read back from the rendezvous file by ConfigReader.
 */
public class AgentMonitor {

    /**
     * Also -1 when the rendezvous file has no port key, as ConfigReader defaults both keys to -1.
     */
    private int port;
    private int sslPort;

    public AgentMonitor(int port, int sslPort) {
        this.port = port;
        this.sslPort = sslPort;
    }

    /**
     * The insecure port.
     */
    public int getPort() {
        return port;
    }

    /**
     * The secure port, or -1 when the agent runs without one.
     */
    public int getSslPort() {
        return sslPort;
    }

}
