/*
 * Stops the agent through AgentControl.terminate on a task thread and produces no result.
 */
package archive;

public class AgentTerminateTask extends AsyncTask {

    public AgentTerminateTask() {
    }

    @Override
    protected String doWork() {

        AgentControl.terminate();

        return null;
    }

    @Override
    public String getName() {
        return "agent-terminate";
    }
}
