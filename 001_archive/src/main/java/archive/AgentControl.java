package archive;

import arc.mf.dti.agent.client.DTIClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The applet's hold on the local agent whose home is AgentConfig.getBaseDir(): the ports it
 * publishes there, starting it from its jar there, and calls to it through DTIClient.
 */
public class AgentControl {

	/**
	 * The ports of the agent, or null when no agent answers on them.
	 */
	public static AgentMonitor getPorts() {
		AgentMonitor ports = new ConfigReader(AgentConfig.getRendezvousFile()).readMonitor();
		// A null result or a port of zero or less counts as no agent.
		if (ports == null || ports.getPort() <= 0) {
			return null;
		}
		// A published port alone doesn't show an agent is up; any failure of the ping, checked or
		// not, gives null.
		try {
			new DTIClient(ports.getPort()).invoke("agent.ping");
			return ports;
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean isRunning() {
		return getPorts() != null;
	}

	/**
	 * Starts the agent from its jar in its home, under the supervisor unless agentOnly, with TLS
	 * when ssl. It runs on after the applet.
	 */
	public static void launch(boolean agentOnly, boolean ssl) {
		List<String> command = new ArrayList<>();
		// The agent runs on the same Java runtime as the applet.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-jar");
		command.add(AgentFiles.executableFile().getPath());
		command.add(agentOnly ? "-agent" : "-supervisor");
		command.add("-root");
		command.add(AgentConfig.getBaseDir().getPath());
		if (ssl) {
			command.add("-ssl");
		}
		try {
			// Output is discarded so the child never blocks on a full pipe; the process is not
			// waited for.
			new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The ports of an agent already running, or null.
	 */
	public static AgentMonitor reconnect() {
		return getPorts();
	}

	/**
	 * Sends a request document to the agent; its response document, or null when no agent runs.
	 */
	public static String callService(String request) {
		AgentMonitor ports = getPorts();
		// getPorts pings first, so every call makes two round trips to the agent.
		return (ports == null) ? null : new DTIClient(ports.getPort()).sendRequest(request).toString();
	}

	/**
	 * Asks the agent to end; the supervisor then ends too.
	 */
	public static void terminate() {
		AgentMonitor ports = getPorts();
		if (ports != null) {
			try {
				new DTIClient(ports.getPort()).invoke("agent.terminate");
			} catch (Throwable t) {
				// the agent ends while it answers
			}
		}
	}
}
