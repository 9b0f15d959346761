package arc.mf.dti.applet;

import archive.AgentLaunchTask;
import archive.AgentMonitor;
import archive.AgentReconnectTask;
import archive.AgentServiceTask;
import archive.AgentStatusTask;
import archive.AgentTerminateTask;
import archive.AsyncAgentRequest;
import archive.FileDropTarget;
import archive.FileInfoTask;
import archive.FrameDropTarget;
import archive.PanelDropTarget;
import archive.TaskDispatcher;
import archive.VersionInfo;
import archive.XmlStringWriter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Main entry for applet. Contains methods callable by Javascript.
 */
public class DTIApplet extends JApplet {
	
	
	// ------------------------------------------------------------------------
	// Fields

	private AgentLaunchTask agent = null;
	/**
	 * Set true only at the end of init and false again in stop; isReady reports it.
	 */
	private boolean ready = false;

	private String proxyHostName = null;
	/**
	 * -1 means no HTTP proxy was found, and proxyPort then returns null.
	 */
	private int proxyPortNumber = -1;
	private Proxy proxy = null;
	
	private FileDropTarget dropZone;
	
	
	/** 
	 * The following group of variables relates to the use of 'live connect'.
	 * The browser provides the 'cookie' and launch information to the applet.
	 */
	private String cookie;
	/**
	 * Stays null when live connect is unavailable. publishAgentPorts and sendAsyncResponse then do
	 * nothing.
	 */
	private JSObject liveWindow;
	/**
	 * Looked up on first use and then cached. It stays null, and is looked up again, while the
	 * page lacks the function.
	 */
	private JSObject asyncResponseFunction;
	
	// ------------------------------------------------------------------------
	// Applet methods

	/** 
	 * Obtain a string describing the applet: the version number
	 */
	@Override
	public String getAppletInfo() {
		return "Examplesoft Desktop Integration (" + 
		    version() + ", built " + buildTime() + ")";
	}

	/** 
	 * Initialise the applet.
	 */
	@Override
	public void init() {
        System.err.println ("DTI: init start: version=" + version() + ", build-time=" + buildTime());
        
		// Start the dispatcher
		TaskDispatcher.startDispatcher();

		// Proxy detection runs here, before start can launch the agent, so the launch task
		// receives the proxy.
		detectProxy();

		dropZone = new PanelDropTarget (this);
		
		ready = true; 
        System.err.println ("DTI: init completed: version=" + version());
	}
	
	private void detectProxy () {
		System.out.println ("DTI: Detecting proxy settings..");
		try {
			/* Determine code base */
			URL codeBase = getCodeBase();
			
			/* Use system proxy settings */
			List list = ProxySelector.getDefault().select(codeBase.toURI());

			// The first HTTP proxy with a socket address wins. DIRECT and SOCKS entries are
			// skipped.
			for (int i=0; i<list.size();i++) {
				Proxy p = (Proxy)list.get (i);
				System.out.println ("DTI: Found proxy: " + p);

				if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					InetSocketAddress ia = (InetSocketAddress) p.address();
					proxyHostName = ia.getHostName ();
					proxyPortNumber = ia.getPort();
					proxy = p;
					System.out.println ("DTI: Using HTTP proxy: " + p);
					break;
				}
			}

		} catch (Throwable t) {

			// On failure the proxy fields keep their no-proxy values.
			System.out.println ("Failed to detect proxy settings:");
			t.printStackTrace();
		}
	}

	/**
	 * Provides the host name
	 * @return proxy name or null if none
	 */
	public String proxyHost() {
		return proxyHostName;
	}

	/**
	 * Provides the port number accessible as a string
	 * @return proxy port as a string or null if none
	 */
	public String proxyPort () {
		if (proxyPortNumber == -1)
			return null;
		else 
			return String.valueOf (proxyPortNumber);
	}
	
	/** 
	 * Cleans up the applet.
	 */
	@Override
	public void destroy() {
		
		// Finish the dispatcher
		TaskDispatcher.stopDispatcher();
	}
	
	/** 
	 * Start the applet operation.
	 */
	@Override
	public synchronized void start() {
        System.out.println ("DTI: Starting applet: version=" + version() + ", build-time=" + buildTime());
        	connectLiveConnect();
	}

	private void connectLiveConnect () {
		
		try {
		System.out.println ("DTI: live connect: attempting to connect ..");
        
        	liveWindow = JSObject.getWindow (this);
        	if (liveWindow == null) {
        		System.out.println ("DTI: live connect: cannot find window object: cannot use live connect (will rely on other methods)");
        		return;
        	}
        	
        	Object agentLaunch = liveWindow.getMember ("arc_mf_DTI_agent_launch_path");
        	Object cookie = liveWindow.getMember ("arc_mf_DTI_agent_cookie");
        	
        	// The launch path is required; the cookie may be absent and is then null.
        	if (agentLaunch == null) {
        		System.out.println ("DTI: live connect: cannot find required variables - mismatch with Examplesoft GWT libraries.");
        		return;
        	}
        	
        	String launchPath = agentLaunch.toString();
        	String c = (cookie == null) ? null : cookie.toString();
        	
        	System.out.println ("DTI: live connect: launch path: " + launchPath);
        	System.out.println ("DTI: live connect: cookie: " + c);
        	
        	// Grab state
        	this.cookie = c;
        	
        	AgentLaunchTask t = startAgent (launchPath);
        	// Blocks start until the launch task finishes, so ports are published only once known.
        	t.scheduleAndWait();
        	if (t.getErrorMessage() == null) {
        		AgentMonitor ap = t.getPort();
        		// Ports are published only when the launch reported no error.
        		publishAgentPorts (ap);
        	} else {
        		System.out.println ("DTI: live connect: launch error: " + t.getErrorMessage());
        	}
        	System.out.println ("DTI: live connect: connected");
		} catch (Throwable t) {
			System.out.println ("DTI: live connect: cannot connect (will rely on other methods): " + t.getMessage());
		}
		
	}
	
	/**
	 * Transfer the agent ports to the Java script that will access them.
	 * Does nothing if they are not available.
	 */
	private void publishAgentPorts (AgentMonitor ap) {
		if (liveWindow == null)
			return;
		
		if (ap == null)
			return;
		
		// Post to the browser in Javascript accessible fields.
		liveWindow.setMember ("arc_mf_DTI_agent_port", ap.getPort());
		liveWindow.setMember ("arc_mf_DTI_agent_securePort", ap.getSslPort());
		liveWindow.setMember ("arc_mf_DTI_agent_ready", true);
	}
	
	/** 
	 * Stop the applet.
	 */
	@Override
	public synchronized void stop() {
        System.out.println ("DTI: Stopping applet");
		
		ready = false;
		
		// If the agent launch is still waiting for the agent, ask it to stop waiting
		//
		if (agent != null) {
			// Clearing agent lets the next startAgent create a fresh launch task.
			agent.requestStop();
			agent = null;
		}
	}

	/** 
	 * The version number of the applet.
	 */
	public String version () {
		return VersionInfo.version();
	}
	
	/** 
	 * The build time of the applet.
	 */
	public String buildTime() {
		return VersionInfo.getBuildDate();
	}
	
	// ------------------------------------------------------------------------
	// Operating methods
	
	/** 
	 * Returns true if there is a drop zone visible.
	 */
	public boolean dropZoneIsVisible() {
		
		if (dropZone == null)
			return false;
		else
			return dropZone.isShown();
	}
	
	/** 
	 * Switch to using a heavy drop box.
	 * <p>
	 * Does nothing if already in a heavyweight mode.
	 */
	public void useHeavyDropZone() {
		
		// Change to Frame - but only if we have to
		if (!(dropZone instanceof FrameDropTarget)) {
	        System.out.println ("DTI: Converting drop zone to heavyweight");

	        dropZone = new FrameDropTarget(this);
		}
	}

	/** 
	 * Pops up the drop zone at the specified location.
	 * 
	 * @param x - X coordinate of drop zone
	 * @param y - Y coordinate of drop zone
	 */
	public void showDropZoneAt(int x, int y){
		
		dropZone.showAt(x,y);
	}

	/** 
	 * Hides the drop zone.
	 */
	public void hideDropZone() {
		dropZone.hide();
	}

	/**
	 * Returns a files document describing the dropped files. Returns null while nothing is dropped
	 * and the zone is still shown, or on any error. When nothing is dropped and the zone is gone,
	 * it returns files with visible set to false.
	 */
	public String droppedFiles() {
		
		if (dropZone == null)
			return null;
		
		List lf = dropZone.getFiles();
		
		// If no files and the drop zone is no longer shown, then report
		// that it is not visible.
		//
		if (lf == null) {
			if (dropZone.isShown())
				return null;
			else {
				try {
					XmlStringWriter w = new XmlStringWriter();
					w.startElement ("files");
					w.writeFlag ("visible", false);
					w.endElement ();

				
					return w.getResult();
				} catch (Throwable t) {
					
					return null;
				}
			}
		} 
		
		// Extract data about the files
		//
	try {
		XmlStringWriter w = new XmlStringWriter ();
		w.startElement ("files");

		for (Object f: lf) {
			File file = (File) f;
			// Each task writes into the shared writer. Waiting on each one keeps entries in list
			// order.
			FileInfoTask fit = new FileInfoTask(w, file);

			// Get the information synchronously
			fit.scheduleAndWait();
		}

		w.endElement ();

		return w.getResult();
		
	} catch (Throwable t) { 
		// Throw all errors away
		return null; 
	}
	}

	/** 
	 * Returns true if the applet is ready to be launched
	 */
	public String isReady() {
		System.out.println ("DTI: Being asked if ready: " + this.ready);
		// Returned as text, like the other methods called from Javascript.
		return Boolean.toString(ready);
	}
	
	public void launchAgent (String url) {
		// Launch (if required)
		startAgent (url);
	}
	
	/**
	 * Synchronized so that only one launch task exists. Later calls return that task even when
	 * given a different url.
	 */
	private synchronized AgentLaunchTask startAgent (String url) {
		
		if (agent == null) {
			System.err.println ("DTI: Requested Launch: " + url);
			agent = new AgentLaunchTask(url,proxy);
			agent.schedule();
		}
		
		return agent;
	}
	
	public String agentIsRunning() {
		AgentStatusTask t = new AgentStatusTask();
		t.scheduleAndWait();
		
		return String.valueOf (t.isRunning());
	}
	
	/** 
	 * Returns the port number for the agent. It assumes the agent
	 * might not be running, so it will go get it, returning a zero
	 * in the meantime.
	 * 
	 * @return Port number
	 */
	public String agentPortNumber(String url) {
		
		// Launch (if required)
		launchAgent (url);
		
		// Are we waiting?
		if (agent.isDone()){
			
			// Provides a message to indicate that it is not availalbe
			if (agent.isUnavailable())
				return null;
			
			// Provides a message if there is an error
			else if (agent.getErrorMessage() == null)
				return String.valueOf (agent.getPort().getPort());
			else {
				// TODO: Track errors back to HTML page.
				
				return null;
			}
		} else {
			// "0" means the launch is still running; null means the agent is unavailable or
			// failed.
			return "0";
		}
	}
	
	/** 
	 * Returns the secure port number for the agent. It assumes the agent
	 * might not be running, so it will go get it, returning a zero
	 * in the meantime.
	 * 
	 * @return Port number
	 */
	public String agentSecurePortNumber(String url) {
		
		// Launch (if required)
		launchAgent (url);
		
		// Are we waiting?
		if (agent.isDone()){
			
			// Provides a message to indicate that it is not availalbe
			if (agent.isUnavailable())
				return null;
			
			// Provides a message if there is an error
			else if (agent.getErrorMessage() == null)
				return String.valueOf (agent.getPort().getSslPort());
			else {
				// TODO: Track errors back to HTML page.
				
				return null;
			}
		} else {
			return "0";
		}
	}
	
	public String haveLocalFileAccess() {
		
		// No agent has been launched
		if (agent == null)
			return "false";
		
		// Are we waiting?
		if (agent.isDone()){
			
			// Provides a message to indicate that it is not availalbe
			if (agent.isUnavailable())
				return "false";
			
			return "true";
		} else {
			// "maybe" means the launch has not finished yet.
			return "maybe";
		}
	}
	
	/**
	 * Attempt to reconnect with an agent that is presumably running. 
	 * Introspects the agent for values and returns true if it managed
	 * to reconnect.
	 * 
	 * @return True if the reconnection attempt suceeds, false if not.
	 */
	public String reconnectToAgent () {
		AgentReconnectTask t = new AgentReconnectTask();
		t.scheduleAndWait();
		
		if (t.isConnected()) {
			// A successful reconnect publishes the ports just as a launch does.
			publishAgentPorts (t.getPort());
			return "true";
		} else
			return "false";
	}
	
	public String sendRequestToAgent (String request) {
		System.out.println ("DTI: sending request: " + request);
		AgentServiceTask t = new AgentServiceTask(request);
		
		t.scheduleAndWait();
		
		String r = t.getResult();
		
		System.out.println ("DTI: execute response: " + r);

		return r;
	}
	
	public void sendRequestToAgentAsync (String request, String id) {
		
		AsyncAgentRequest aar = new AsyncAgentRequest (this, id, request);
		// Runs on its own thread. The reply comes back later through sendAsyncResponseFor with the
		// same id.
		aar.start();
	}
	
	private synchronized void sendAsyncResponse (String id, String response) {
		
		if (liveWindow != null) {
			// Get the javascript callback function from the browser.
			if (asyncResponseFunction == null) {
				asyncResponseFunction = (JSObject) liveWindow.getMember ("arc_mf_DTI_agent_async_response");	
				if (asyncResponseFunction == null) 
					System.out.println ("DTI: ERROR: cannot find arc_mf_DTI_agent_async_response function. Cannot provide response.");
			}
		
			// Invokes the Javascript function's call method with a null this, then id and
			// response.
			if (asyncResponseFunction != null) 
				asyncResponseFunction.call ("call", null, id, response);
		}
	}
	
	public void terminateAgent() {
		System.err.println ("DTI: Requested Termination");
		
		new AgentTerminateTask().scheduleAndWait();
		
		// Clearing agent lets a later launch start a new task.
		agent = null;
	}
	
	public void clearUpAf() {
		System.err.println ("DTI: Requested Termination");
		
		// Same termination steps as terminateAgent.
		new AgentTerminateTask().scheduleAndWait();
		
		agent = null;
	}
	
	
	/**
	 * Cookie passing from Javascript to Applet
	 * 
	 * @param c The cookie.
	 */
	public void setHttpCookie (String c) {
		
		System.out.println ("DTI: Cookie=[" + c +"]");
		this.cookie = c;
		
	}


	/**
	 * Provides a convenience method to call the private method.
	 * 
	 * @param applet The applet that has the call back function.
	 * @param id The correlating id
	 * @param rsp The response to return.
	 */
	public static void sendAsyncResponseFor(DTIApplet applet, String id,
			String rsp) {
		applet.sendAsyncResponse(id, rsp);
		
	}
	
}
