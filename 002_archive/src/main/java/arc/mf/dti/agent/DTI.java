/*
 * Reads the command-line flags into a run mode, a port and an SSL switch, then passes them to the
 * mode's launch method. Flags match without regard to case, and -port and -root each take the next
 * argument as their value. An unknown flag, a missing value or a bad port prints a message to
 * stderr and exits with status 1. The defaults are supervisor mode, port 0 and no SSL, and if both
 * -supervisor and -agent are given, the last one wins.
 */
package arc.mf.dti.agent;

import archive.AgentConfig;
import archive.RunMode;

import java.io.File;

public class DTI {

	/**
	 * Maximum port number.
	 */
	public static int maxPort = 65535;

	/**
	 * Returns the version of this agent.
	 */
	public static String getVersion() {
	
		return "0.1";
	}

	/**
	 * Main entry point.
	 */
	public static void main(String[] clArgs) {
	
		// Setting this JAXP property before any factory lookup makes XSLT transformers created
		// later through TransformerFactory use Saxon.
		System.setProperty(
			"javax.xml.transform.TransformerFactory",
			"net.sf.saxon.TransformerFactoryImpl");

		// Process command line arguments
		RunMode mode = RunMode.SUPERVISOR;
		int port = 0;
		boolean initiateSSL = false;

		int idx = 0;

		while (idx < clArgs.length) {

			String clArg = clArgs[idx];

			if (clArg.equalsIgnoreCase("-supervisor")) {

				mode = RunMode.SUPERVISOR;

			} else if (clArg.equalsIgnoreCase("-agent")) {

				mode = RunMode.AGENT;

			} else if (clArg.equalsIgnoreCase("-port")) {

				idx++;

				// idx has already moved past the flag, so reaching the length means the value is
				// missing; for {"-port"}, idx becomes 1, which equals the length 1.
				if (idx == clArgs.length) {

					System.err.println(
						"DTI: argument '-port' requires the port number to be "
								+ "specified");
					System.exit(1);
				}

				String sPort = clArgs[idx];

				// The Throwable catch handles both a parse failure ("abc") and the range check
				// ("70000"), so each prints the same range message.
				try {

					port = Integer.parseInt(sPort);

					if (port < 0 || port > maxPort) {

						throw new Exception("Port number out of range");
					}

				} catch (Throwable e) {

					System.err.println(
						"DTI: argument '-port' requires port number in the "
								+ "range [0,"
								+ maxPort
								+ "], found: "
								+ sPort);
					System.exit(1);
				}

			} else if (clArg.equalsIgnoreCase("-ssl")) {

				initiateSSL = true;

			} else if (clArg.equalsIgnoreCase("-root")) {

				idx++;

				if (idx == clArgs.length) {

					System.err.println(
						"DTI: argument '-root' requires the root file path to"
								+ " be specified");
					System.exit(1);
				}

				String basePath = clArgs[idx];
				// Unlike the other flags, -root takes effect right away during parsing rather than
				// at launch.
				AgentConfig.setBaseDir(new File(basePath));

			} else {

				System.err.println("DTI: invalid command line argument '"
						+ clArg + "'");
				System.exit(1);
			}

			// Go to next argument...
			idx++;
		}

		mode.launch(port, initiateSSL);
	}
}
