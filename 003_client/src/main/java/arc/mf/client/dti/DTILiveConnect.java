package arc.mf.client.dti;

public class DTILiveConnect {

	private static DTIApplet _dtia = null;

	/**
	 * The applet reads the agent's launch path and cookie from the page when it starts.
	 */
	public static native void setAgentDownloadPath(String path, String cookie) /*-{
		$wnd.arc_mf_DTI_agent_launch_path = path;
		$wnd.arc_mf_DTI_agent_cookie = cookie;
	}-*/;

	/**
	 * The applet sets arc_mf_DTI_agent_ready and the two ports once the agent runs. Both port
	 * getters return 0 until then.
	 */
	public static native boolean isReady() /*-{
		return !!$wnd.arc_mf_DTI_agent_ready;
	}-*/;

	public static native int agentPort() /*-{
		return $wnd.arc_mf_DTI_agent_port || 0;
	}-*/;

	public static native int agentSecurePort() /*-{
		return $wnd.arc_mf_DTI_agent_securePort || 0;
	}-*/;

	private static native void createAsyncReponseFn() /*-{
		$wnd.dti_mf_asyncResponse = @arc.mf.client.dti.DTILiveConnect::asyncResponse(Ljava/lang/String;Ljava/lang/String;);
		// The applet answers through the page's arc_mf_DTI_agent_async_response.
		$wnd.arc_mf_DTI_agent_async_response = $wnd.dti_mf_asyncResponse;
	}-*/;

	/**
	 * Responses arriving while no applet is set are dropped.
	 */
	private static void asyncResponse(String reqId, String response) {

		if (_dtia != null) {
			_dtia.processAsyncResponse(reqId, response);
		}
	}

	/**
	 * Only one applet receives async responses. Passing null stops delivery, but the page function
	 * stays installed.
	 */
	public static void setApplet(DTIApplet dtia) {
		if (dtia != null) {
			createAsyncReponseFn();
		}
		_dtia = dtia;
	}
}
