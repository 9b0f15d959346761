package archive;

import arc.mf.dti.applet.DTIApplet;

/**
 * Sends a request to the agent on its own thread and hands the response to the applet's page under
 * the request's id.
 */
public class AsyncAgentRequest extends Thread {

	private final DTIApplet applet;
	private final String id;
	private final String request;

	public AsyncAgentRequest(DTIApplet applet, String id, String request) {
		super("DTI: async request " + id);
		this.applet = applet;
		this.id = id;
		this.request = request;
	}

	@Override
	public void run() {
		AgentServiceTask t = new AgentServiceTask(request);
		// Blocks this thread, not the caller's; the response goes back under the same id so the
		// page can match it.
		t.scheduleAndWait();
		DTIApplet.sendAsyncResponseFor(applet, id, t.getResult());
	}
}
