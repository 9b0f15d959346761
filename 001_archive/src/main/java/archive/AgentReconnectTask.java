/*
 * Asks AgentControl.reconnect for the running agent's monitor on a task thread; isConnected and
 * getPort report the outcome and read null until doWork has run.
 */
package archive;

/**
 * Task which restores contact with a running agent.
 *
 */
public class AgentReconnectTask extends AsyncTask {

    private AgentMonitor port;

    public boolean isConnected() {
        return this.port != null;
    }

    public AgentMonitor getPort() {
        return this.port;
    }

    @Override
    protected String doWork() {

        this.port = AgentControl.reconnect();

        return null;
    }

    @Override
    public String getName() {
        return "agent-reconnect";
    }
}
