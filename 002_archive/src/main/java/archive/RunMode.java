package archive;

/**
 * Chooses how the process starts: launch() calls AgentSupervisor.startAgent() or
 * AgentMain.runAgent() with the given index and SSL flag.
 */
public enum RunMode {
	
	SUPERVISOR, AGENT;
	
	public static RunMode[] copyValues() {
		return RunMode.values().clone();
	}
		
	public void launch(int agentIndex, boolean enableSsl) {
		switch(this) {
		case SUPERVISOR:
			AgentSupervisor.startAgent(agentIndex, enableSsl, true);
			break;
		case AGENT:
			AgentMain.runAgent(agentIndex, enableSsl);
			break;
		default:
			break;
		}	
	}
}
