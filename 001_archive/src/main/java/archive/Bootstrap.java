package archive;

public class Bootstrap {

	/**
	 * Registers the archive formats, as the agent does at its start, so that downloads can be
	 * extracted.
	 */
	public static void initialize() {
		AgentMain.registerArchives();
	}

}
