/*
 * Calls a named agent service through AgentControl.callService on a task thread and keeps its
 * reply. getResult here returns that reply directly, without the base class's scheduling or
 * waiting, so it is null until the task completes.
 */
package archive;

public class AgentServiceTask extends AsyncTask {

    private String serviceName;
    private String result2;

    public AgentServiceTask(String serviceName) {

        this.serviceName = serviceName;
        this.result2 = null;
    }

    @Override
    protected String doWork() {

        this.result2 = AgentControl.callService(this.serviceName);

        return null;
    }

    @Override
    public String getResult() {
        return this.result2;
    }

    @Override
    public String getName() {
        return "agent-service";
    }
}
