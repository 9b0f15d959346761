/*
 * Boots the background agent in a fixed order. It takes an exclusive file lock and sends console
 * output to a fresh log. It then sets up logging, the tray UI, message handlers, services, archive
 * formats, the asset cache and the remote-server layer, and finally starts the network server.
 * Every failure path ends the JVM: exit code 0 when the lock is already held, 1 otherwise.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.lock.LockFile;
import arc.mf.client.RemoteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class AgentMain {

	public static File getAgentJar() {

		return new File(AgentConfig.getBaseDir(), "dtiagent.jar");
	}

	public static void runAgent(int agentIndex, boolean useSsl) {
		File lockFile = AgentConfig.getLockFile();
		File rendezvousFile = AgentConfig.getRendezvousFile();
		LockFile lock = new LockFile(lockFile);
		try {
			// A held lock ends the process with code 0 rather than 1, so it is not reported as an
			// error.
			if (!lock.acquire()) {
				System.err.println("DTI: Agent: failed to obtain lock: "
						+ lockFile);
				System.exit(0);
			}

			File logFile = AgentConfig.getAgentLog();
			logFile.getParentFile().mkdirs();
			// Clean up and open a fresh log.
			FileDeleter.deleteFile(logFile);
			PrintStream out = new PrintStream(new FileOutputStream(logFile));
			// Both streams point at the log from here on, so output from the setup steps below and
			// the stack trace in the catch block land there.
			System.setOut(out);
			System.setErr(out);

			// Initialize loggers
			LogInit.init();
			// Initialize tray icon for the agent
			initTray();

			// Register message handlers
			HandlerRegistry.register("__svc__", new ServiceHandler());
			HandlerRegistry.register("__status__", new StatusHandler());
			HandlerRegistry.register("__security__", new SecurityHandler());

			// Initialize services
			initServices();

			// Register archive formats
			registerArchives();

			ConfigReader reader = new ConfigReader(rendezvousFile);
			AgentConfig config = AgentConfig.load();
			// Establish the asset cache and the interface for cache
			// maintenance.
			File assetCacheDir = new File(config.getCacheDir(), "asset");
			AssetStore.setRoot(assetCacheDir);
			AssetDirCleaner dc = new AssetDirCleaner();
			config.addListener(dc);
			// Initialize RemoteServer.
			RemoteServer.init(1);

			// Zero is kept unless the monitor read from the rendezvous file gives a positive SSL
			// port.
			int sslPort = 0;
			AgentMonitor monitor = reader.readMonitor();
			if (monitor != null && monitor.getSslPort() > 0) {
				sslPort = monitor.getSslPort();
			}
			if (!NetworkServer.start(agentIndex, sslPort, useSsl, reader)) {
				// The lock is released only on this path; when the server starts, the method
				// returns with the lock still held.
				lock.release();
				System.exit(1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * SystemTray is looked up by name so that a runtime without it gets the plain TrayWindow
	 * instead. Otherwise TrayIconManager is created reflectively, and a failure there is only
	 * printed to the log.
	 */
	private static void initTray() {
		boolean exists = true;
		try {
			Class.forName("java.awt.SystemTray");
		} catch (Throwable t) {
			exists = false;
		}
		if (!exists) {
			final TrayWindow window = new TrayWindow();
			window.setVisible(true);
			return;
		}
		try {
			// Instantiate the system tray icon by class name.
			final Object t = Class.forName("archive.TrayIconManager").newInstance();
		} catch (Throwable t) {
			System.out.println("Cannot instantiate: " + t.getMessage());
		}
	}

	private static void initServices() {

		TimerInit.init();
		ServiceRegistrar.registerAll();
		AgentCommands.registerAgentCommands();
		CommandRegistrar.register();
		ProtocolInit.init();
		ServerInit.init();
		DownloadCommands.registerDownloadCommands();
		ServerCommandRegistrar.register();

	}

	static void registerArchives() {

		ArchiveRegistry.registerHandler(new ArcArchiveFormat());
		ArchiveRegistry.registerHandler(new JarFormat());
		ArchiveRegistry.registerHandler(new TarGzFormat());
		ArchiveRegistry.registerHandler(new TarFormat());
		ArchiveRegistry.registerHandler(new ZipFormat());
	}
}
