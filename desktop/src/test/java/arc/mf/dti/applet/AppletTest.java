/*
 * Tests an applet host run in its own JVM: each Host starts one under xvfb-run and feeds it method
 * calls on stdin as tab-separated words. A background reader queues the host's output lines, and
 * tests wait for prefixes among them. The first test checks that the agent is downloaded into the
 * temp home, answers requests, and is reused from that copy on a second launch. The second test
 * drops a file on the light zone and then the heavy one.
 */
package arc.mf.dti.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arc.mf.dti.agent.AgentTest;
import archive.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DTIApplet as the page calls it, in the plug-in stand-in (stubs/plugin) under Xvfb: the agent
 * downloaded from the code base and started, requests to it, the drop zone, termination.
 */
public class AppletTest {

    /**
     * Shared by both tests; each test makes its own folders inside it, so homes and code bases
     * never overlap.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** The plug-in stand-in running an applet in its own JVM, and the lines it prints. */
    public static class Host {
        final Process process;
        final PrintWriter page;
        /**
         * Filled only by the reader thread; await removes lines as it scans, so a line passed over
         * by one await is gone for later ones.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Keeps every line for failure messages; it is locked because the reader appends while the
         * test may read it.
         */
        final StringBuilder log = new StringBuilder();

        Host(File codeBase, File home) throws Exception {
            this(home, codeBase.getPath(), "cookie-1");
        }

        /** The host with the given arguments, the user's home being home. */
        public Host(File home, String... args) throws Exception {
            // The -a flag lets xvfb-run pick a free display. The user.home setting makes the agent
            // jar land under the test's temp home.
            List<String> command = new ArrayList<>(List.of("xvfb-run", "-a",
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "--limit-modules",
                    "java.se,jdk.httpserver,jdk.unsupported", "-Duser.home=" + home, "-cp",
                    System.getProperty("java.class.path"), "plugin.AppletHost"));
            command.addAll(List.of(args));
            // Merging stderr into stdout lets one reader see and log both streams.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Autoflush sends each println to the host at once; otherwise a call could wait for an
            // answer to a request still sitting in the buffer.
            page = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        synchronized (log) {
                            log.append(line).append('\n');
                        }
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // the host ended
                }
            });
            // As a daemon, a reader still blocked on the stream cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for a line starting with the prefix; the rest of it. */
        public String await(String prefix) throws Exception {
            while (true) {
                // The 90-second timeout restarts with each line, so a stream of non-matching lines
                // can stretch the total wait past 90 seconds.
                String line = lines.poll(90, TimeUnit.SECONDS);
                if (line == null) {
                    throw new AssertionError("no '" + prefix + "' from the host:\n" + log);
                }
                if (line.startsWith(prefix)) {
                    // For example, prefix "= " and line "= true" give "true".
                    return line.substring(prefix.length());
                }
            }
        }

        /** The page's call of an applet method (words separated by tabs); its answer. */
        public String call(String words) throws Exception {
            page.println(words);
            return await("= ");
        }

        public void close() throws Exception {
            // Closing stdin ends the page's input to the host. If it is still alive after 30
            // seconds, its descendants are killed first, while they can still be found through it.
            page.close();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    @Test
    public void appletLaunchesTheAgentFromItsCodeBaseAndTalksToIt() throws Exception {
        File codeBase = tmp.newFolder("codebase");
        AgentTest.agentJar(codeBase);
        File home = tmp.newFolder("home");
        File jar = new File(home, ".Arcitecta/DTI/dtiagent.jar");

        Host host = new Host(codeBase, home);
        try {
            String port = host.await("set arc_mf_DTI_agent_port=");
            host.await("ready");
            assertTrue(jar.isFile());
            // The tab separates the method name from its argument.
            assertEquals(port, host.call("agentPortNumber\tunused"));
            assertEquals(VersionInfo.getVersion(), host.call("version"));

            assertTrue(host.call("sendRequestToAgent\t<request><service name=\"agent.version\"/></request>")
                    .contains("<version>" + VersionInfo.getVersion() + "</version>"));
            assertTrue(host.call("sendRequestToAgent\t<request><service name=\"no.such\"/></request>")
                    .contains("type=\"error\""));
            // The trailing 7 is the request's id; its result arrives later on its own line,
            // starting with "async 7 ".
            host.call("sendRequestToAgentAsync\t<request><service name=\"agent.ping\"/></request>\t7");
            assertTrue(host.await("async 7 ").contains("type=\"result\""));

            assertEquals("true", host.call("reconnectToAgent"));
            host.call("terminateAgent");
            assertEquals("false", host.call("agentIsRunning"));
        } finally {
            host.close();
        }

        // Launched again, the agent comes from the copy already downloaded.
        long downloaded = jar.lastModified();
        // Waiting over a second means a rewrite would change lastModified even where file times
        // only count whole seconds.
        Thread.sleep(1100);
        host = new Host(codeBase, home);
        try {
            host.await("ready");
            assertEquals("true", host.call("agentIsRunning"));
            // An unchanged time shows the existing jar was not written again.
            assertEquals(downloaded, jar.lastModified());
            host.call("terminateAgent");
        } finally {
            host.close();
        }
        synchronized (host.log) {
            assertFalse(host.log.toString(), host.log.toString().contains("Downloading file"));
        }
    }

    @Test
    public void filesDroppedOnTheDropZoneAreListed() throws Exception {
        File codeBase = tmp.newFolder();
        File file = tmp.newFile("dropped.txt");
        Files.write(file.toPath(), "dropped".getBytes());
        Host host = new Host(codeBase, tmp.newFolder());
        try {
            host.await("ready");
            // Both zones run the same steps; the heavy zone is switched on before the second pass.
            for (String zone : new String[] { "light", "heavy" }) {
                if (zone.equals("heavy")) {
                    host.call("useHeavyDropZone");
                }
                host.call("showDropZoneAt\t40\t40");
                assertEquals("true", host.call("dropZoneIsVisible"));
                assertEquals("true", host.call("drop\t" + file));
                assertTrue(host.call("droppedFiles").contains("<name>dropped.txt</name><path>" + file + "</path>"));
                // A drop ends the zone.
                assertEquals("false", host.call("dropZoneIsVisible"));
            }
        } finally {
            host.close();
        }
    }
}
