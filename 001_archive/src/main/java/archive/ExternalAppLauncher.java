package archive;

import java.io.IOException;
import java.util.Arrays;

/**
 * Starts an application with its arguments (the command line given); the launch id is the process
 * id of what it started.
 */
public class ExternalAppLauncher extends ProbeTask {

	private final String[] command;
	private long launchId;

	public ExternalAppLauncher(String[] command) {
		this.command = command;
		this.launchId = -1;
	}

	public long getLaunchId() {
		return launchId;
	}

	@Override
	public String getDescription() {
		return "launch-external-application: " + Arrays.toString(command);
	}

	@Override
	protected String doWork() throws IOException {
		// The first element is the program; output is discarded so the child never blocks writing.
		// The id stays -1 unless start succeeds.
		this.launchId = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().pid();
		return null;
	}
}
