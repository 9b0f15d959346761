/*
 * Launches the agent as a child JVM and, when running as a Windows service, supervises it.
 * startAgent loads the configuration, sends System.out to a fresh supervisor log, builds the
 * child's command line and hands it to runSupervised. As a service, the loop waits for each child
 * and starts a new one only on exit code 100; any other code ends the loop, and the supervisor
 * then exits with 1. Outside service mode the child is started once and not waited for.
 */
package archive;

import arc.mf.dti.agent.DTI;
import arc.utils.Exec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class AgentSupervisor {

    /**
     * The most recently started child process; each restart replaces it.
     */
    private static Process process = null;
    private static AgentMonitor monitor = null;

    /**
     * Any failure is printed to the log stream. In service mode it also ends the supervisor with
     * exit code 1.
     */
    protected static void startAgent(int port, boolean ssl, boolean isWindowsService) {
        try {
            AgentConfig config = AgentConfig.load();

            // redirect stdout, for logging purposes
            final File supervisorLog = AgentConfig.getSupervisorLog();
            supervisorLog.getParentFile().mkdirs();
            // Deleting the old log means each supervisor run starts a new one.
            FileDeleter.deleteFile(supervisorLog);

            FileOutputStream fos = new FileOutputStream(supervisorLog);

            // replace system outbound with new stream
            PrintStream stdout = new PrintStream(fos);
            // From here on all println output, including the child's output passed to
            // Exec.runProcess, goes to the supervisor log.
            System.setOut(stdout);

            // Called after the redirect so logging starts with System.out already pointing at the
            // log file.
            LogInit.init();

            String[] command = buildCommand(port, ssl, config);
            runSupervised(command, isWindowsService);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (isWindowsService) {
                System.exit(1);
            }
        }
    }

    private static void runSupervised(String[] command, boolean isWindowsService) {
        try {
        	
        	// Writes the command to the supervisor log before the child is started.
        	printCommand(command);
        	
            boolean restart = true;
            while (restart) {
                process = Runtime.getRuntime().exec(command);
                // Outside service mode the child runs unsupervised and this method returns at
                // once.
                if (!isWindowsService) {
                    break;
                } else {
                    // Code 100 comes from RestartCommand and 101 from TerminateCommand, both in
                    // this package.
                    int exitCode = Exec.runProcess(process, System.out);
                    switch (exitCode) {
                    case 0:
                        System.out.println(new Date() + " : DTI " + DTI.getVersion() + " normal termination: exit code=0");
                        restart = false;
                        break;
                    case 100:
                        System.out.println(new Date() + " : DTI " + DTI.getVersion() + " agent being restarted: exit code=100");
                        restart = true;
                        break;
                    case 101:
                        System.out.println(new Date() + " : DTI " + DTI.getVersion() + " agent explicitly terminated: exit code=101");
                        restart = false;
                        break;
                    default:
                        System.out.println(new Date() + " : DTI " + DTI.getVersion() + " agent inexplicably terminated: exit code="
                                + exitCode);
                        restart = false;
                        break;
                    }//switch
                }//else
            }//while
            // The supervisor ends with 1 even when the child exited normally with 0.
            if (isWindowsService) {
                System.out.println("Supervisor terminating, as agent has terminated... ");
                System.exit(1);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (isWindowsService) {
                System.exit(1);
            }
        }
    }

    /**
     * Builds: java [-d64] -Xmx<N>m -Duser.home=<home> -jar <agent jar> -agent -port <port> -root
     * <base dir> [-ssl]. Example: model 32 with 4096 MB configured gives -Xmx2048m. Model 64 on
     * Linux gives -d64 -Xmx4096m, and on Windows only -Xmx4096m.
     */
    private static String[] buildCommand(int port, boolean ssl, AgentConfig config) {
        final String javaHome = System.getProperty("java.home");
        // Uses the same Java installation that runs the supervisor.
        final String javaBinPath = javaHome + File.separator + "bin" + File.separator + "java";
        final Vector v = new Vector();
        v.add(javaBinPath);

        // deal with max memory and data-model options
        long maxMemory = config.getJvmMaxMemory();
        // Any model value other than 64 is handled as 32-bit and capped at 2048 MB.
        if (config.getJvmMemoryModel() == 64) {
            if (OsDetector.isWindows() == false) {
                v.add("-d64");
            }
        } else {
            if (config.getJvmMaxMemory() > 2048) {
                // With 32-bit architecture we may be unable to allocate memory more than 2GB.
                // We will limit to a value of 2GB
                maxMemory = 2048;
                System.out.println("jvm.memory.max of more than 2GB requires a 64-bit server (if supported by the installed JVM). See the 'java.data.model' property to set to 64-bit mode. Memory limited to 2GB.");
            }
        }
        v.add("-Xmx" + maxMemory + "m");

        v.add("-Duser.home=" + System.getProperty("user.home"));
        v.add("-jar");
        v.add(AgentMain.getAgentJar().getAbsolutePath());
        v.add("-agent");
        v.add("-port");
        v.add(String.valueOf(port));
        // The agent keeps its lock, log and rendezvous files in the supervisor's base directory,
        // also when that was given with -root.
        v.add("-root");
        v.add(AgentConfig.getBaseDir().getAbsolutePath());
        if (ssl) {
            v.add("-ssl");
        }
        return (String[]) v.toArray(new String[0]);
    }
    
    /**
     * Prints each argument followed by a space and a line break, then an empty line.
     */
    private static void printCommand(final String[] command) {
    	for (String cmd : command) {
    		System.out.print(cmd);
    		System.out.println(" ");
    	}
    	System.out.println();
    }
}
