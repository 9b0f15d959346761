/*
 * Checks on a task thread whether the agent process runs; isRunning reads false until doWork has
 * stored AgentControl's answer.
 */
package archive;

public class AgentStatusTask extends AsyncTask {

    private boolean running;

    public boolean isRunning() {
        return this.running;
    }

    @Override
    protected String doWork() {

        this.running = AgentControl.isRunning();

        return null;
    }

    @Override
    public String getName() {
        return "agent-is-running";
    }
}
