package arc.mf.client.dti;

public class DTILiveConnect {

	private static DTIApplet _dtia = null;

	public static native void setAgentDownloadPath(String id, String path) /*-{
		return $wnd["dti_livecnx_" + id].setAgentDownloadPath(path);
	}-*/;

	/**
	 * The agent counts as present once the page defines dti_mf_agent. Both port getters return 0
	 * until then.
	 */
	public static native boolean isReady() /*-{
		return $wnd.dti_mf_agent !== undefined;
	}-*/;

	public static native int agentPort() /*-{
		if ($wnd.dti_mf_agent === undefined) {
			return 0;
		}
		return $wnd.dti_mf_agent.getAgentPortNumber();
	}-*/;

	public static native int agentSecurePort() /*-{
		if ($wnd.dti_mf_agent === undefined) {
			return 0;
		}
		return $wnd.dti_mf_agent.getAgentSecurePortNumber();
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
