/*
 * Starts the agent when it does not answer yet and records the monitor of its ports. doWork first
 * asks AgentControl.getPorts. Only if that is null does it check that the executable's location is
 * writable, fetch the executable when no local copy exists or the copy is older than the server's,
 * launch it, and poll once a second until ports appear, a stop is requested or 30 polls pass. A
 * stamp file holds the server's last-modified time for the local copy, and an optional checksum
 * header is verified after each download. getPort, getErrorMessage and isUnavailable report the
 * outcome once the task is done.
 */
package archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;

/**
 * Task which launches the agent.
 * <p>
 * If the agent is not already running, its executable is downloaded from the
 * supplied location (unless a current copy already exists on the local file
 * system) before launching.
 * 
 */
public class AgentLaunchTask extends AsyncTask {

    /**
     * Download URL of the executable; a time parameter is appended for each request, and a null
     * value makes ensureDownloaded fail before any network access.
     */
    private String agentName;
    /**
     * Monitor found or started by doWork; it stays null when the agent could not be reached or the
     * wait was stopped.
     */
    private AgentMonitor port;
    /**
     * Set only when all 30 polls in doWork pass without a port.
     */
    private String errorMessage;
    /**
     * Set when the executable's location cannot be written; nothing is then downloaded or
     * launched.
     */
    private boolean unavailable;
    /**
     * Read and written only through the synchronized requestStop and isStopRequested, because
     * another thread sets it while doWork polls.
     */
    private boolean stopRequested;
    /**
     * Used only for the download request; null means a direct connection.
     */
    private Proxy proxy;

    public AgentLaunchTask(String agentName, Proxy proxy) {

        this.agentName = agentName;
        this.port = null;
        this.proxy = proxy;
        this.errorMessage = null;
        this.stopRequested = false;
    }

    /**
     * Returns null on every normal path and reports through fields; a failed download throws out
     * of here instead and becomes the task's failure.
     */
    @Override
    protected String doWork() {

        System.out.println("Launch agent: retrieving port");
        AgentMonitor port = AgentControl.getPorts();
        System.out.print("Launch agent: " + this.agentName + " on port: ");

        if (port == null) {
            System.out.println("<not running>");
        } else {
            System.out.println(port.getPort() + " (insecure), " + port.getSslPort() + " (secure)");
        }

        // Polls left after launch, each one second apart, so the wait lasts about 30 seconds;
        // after the 30th null poll this reaches 0 and the loop ends.
        int attempt = 30;

        // An agent that already answers is reused as it is: no download and no launch happen.
        if (port == null) {

            File agentFile = AgentFiles.executableFile();

            // Checked before any download, so a read-only location is reported through
            // isUnavailable rather than as a download failure.
            if (!ensureWritable(agentFile)) {

                this.unavailable = true;

                return null;
            }

            // Throws when no download path was supplied or ten download attempts fail, so the
            // launch below is reached only with a usable executable.
            ensureDownloaded();

            boolean ssl = true;
            AgentControl.launch(false, ssl);

            int delay = 1000;

            // Polled once right after launch, before any sleep, so a fast start needs no delay.
            port = AgentControl.getPorts();

            while (port == null) {

                // Checked before each sleep, so requestStop ends the wait within one delay; the
                // port then stays null and no error message is set.
                if (isStopRequested()) {
                    break;
                }

                // A failed sleep is only logged, and the next poll follows at once.
                try {
                    Thread.sleep(delay);
                } catch (Throwable t) {
                    System.out.println("Sleep error: " + t.getClass());
                }

                port = AgentControl.getPorts();

                if (port == null) {
                    System.out.println("DTI: PORT (" + attempt + "): <not running>");
                } else {
                    break;
                }

                attempt--;

                // On the last poll, isRunning tells a process that died apart from one that runs
                // without publishing its ports; in both cases the port stays null.
                if (attempt <= 0) {

                    if (!AgentControl.isRunning()) {
                        this.errorMessage = "Agent process has inexplicably terminated";
                    } else {
                        this.errorMessage = "Agent process is running, but cannot obtain port number";
                    }

                    break;
                }
            }
        }

        // Written once at the end, so getPort returns null until doWork has finished.
        this.port = port;

        return null;
    }

    /**
     * Check whether the agent executable is already downloaded.
     * 
     * If no suffciently current copy of the executable already exists on the local
     * file system, then it is downloaded to its normal location.  It is then
     * ready for execution.
     */
    @SuppressWarnings("rawtypes")
    private void ensureDownloaded() {

        try {

            File agentFile = AgentFiles.executableFile();
            File stampFile = AgentFiles.stampFile();

            Properties properties = System.getProperties();

            for (Object key : properties.keySet()) {
                System.out.println("Property: " + key + " = " + properties.get(key));
            }

            // A missing path fails here, before the version check or any download.
            if (this.agentName == null) {
                throw new Exception("Agent executable does not exist .. not supplied with a download path!");
            }

            // Built once per call, so the version check and every download attempt of this call
            // use the same URL, while each call gets a different time value.
            String requestUrl = this.agentName + "?" + "time=" + Clocks.currentMillis();

            // A local copy at least as new as the server's is kept and nothing is downloaded.
            if (isCurrentVersion(requestUrl, agentFile, stampFile)) {
                return;
            }

            // Download executable ..

            final int maxAttempts = 10;
            int attempt = 0;

            // attempt counts failures from 0. A success breaks out, and the tenth failure throws,
            // so the loop never ends through its own condition.
            while (attempt != maxAttempts) {

                System.out.println("Downloading file " + this.agentName + " to " + agentFile + " attempt (" + attempt + ")..");

                if (downloadAgent(requestUrl, agentFile, stampFile)) {

                    System.out.println("Downloaded successfully..");
                    break;
                }

                attempt++;

                if (attempt == maxAttempts) {
                    throw new Exception("Could not manage to download agent file from server after " + maxAttempts + " attempt(s)");
                }
            }

        } catch (Throwable t) {

            // Rethrows the original throwable unchanged, so the caller sees the same type and
            // message as the failure above.
            throw toThrow(t);
        }
    }

    /**
     * Returns true only when both files exist and the long in the stamp file is not below the
     * server's last-modified value. For example, stamp 1000 with server 2000 gives false, and
     * stamp 2000 with server 2000 gives true. Any network or file error gives false, which makes
     * the caller download again.
     */
    private boolean isCurrentVersion(String requestUrl, File agentFile, File stampFile) throws MalformedURLException {

        System.out.println("Checking if have current version...");

        if (!agentFile.exists()) {
            return false;
        }

        if (!stampFile.exists()) {
            return false;
        }

        // A malformed URL is thrown to the caller instead of being treated as out of date.
        final URL url = new URL(requestUrl);

        try {

            URLConnection urlConnection = url.openConnection();

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            // The stream only makes the connection; its body is never read, and it is closed in
            // the finally below.
            InputStream in = urlConnection.getInputStream();

            try {

                // getLastModified is 0 when the server sends no such header, so any non-negative
                // stamp then counts as current.
                long lastModified2 = urlConnection.getLastModified();

                DataInputStream in2 = new DataInputStream(new FileInputStream(stampFile));

                try {

                    long lastModified = in2.readLong();

                    if (lastModified < lastModified2) {
                        System.out.println("    Found later version: [local=" + new Date(lastModified) + ", server=" + new Date(lastModified2) + "]");
                        return false;
                    }

                    System.out.println("    Have current (or later) version: [local=" + new Date(lastModified) + ", server=" + new Date(lastModified2) + "]");
                    return true;

                } finally {
                    in2.close();
                }

            } finally {
                in.close();
            }

        } catch (Throwable t) {

            return false;
        }
    }

    /**
     * Check if local agent directory is writable, and make it so if possible.
     * 
     * @param agentFile The <code>File</code> which represents where the agent will be downloaded to.
     * @return <code>true</code> if the specified location is or has been made writable, <code>false</code> otherwise.
     */
    private boolean ensureWritable(File agentFile) {

        // Ensure the directory is also writable ..

        try {

            // getParentFile is null for a bare file name; the resulting NullPointerException is
            // caught below and reported as not writable.
            File dir = agentFile.getParentFile();

            dir.mkdirs();

            // An existing executable is left in place and only its write permission is checked.
            if (agentFile.exists()) {
                return agentFile.canWrite();
            }

            // Test write-ability.

            try {
                // Creating and closing an empty file shows that the directory accepts new files;
                // the finally passes it to FileUtils.deleteFile even when the open failed.
                new FileOutputStream(agentFile).close();
            } finally {
                FileUtils.deleteFile(agentFile);
            }

            return true;

        } catch (Throwable t) {

            // Any failure, including a failed test open, means not writable.
            return false;
        }
    }

    /**
     * Returns true only after the body is saved, the optional checksum matches and the stamp file
     * is written. Failures inside the try return false so ensureDownloaded can retry, and partial
     * or mismatched files go to FileUtils.deleteFile. A malformed URL is thrown instead.
     */
    private boolean downloadAgent(String requestUrl, File agentFile, File stampFile) throws MalformedURLException {

        System.out.println("Downloading agent: " + this.agentName);

        final URL url = new URL(requestUrl);

        try {

            URLConnection urlConnection = (this.proxy == null ? url.openConnection() : url.openConnection(this.proxy));

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);

            // getContentLength is -1 when no length is sent; the copy loop then reads until the
            // end of the stream.
            int length = urlConnection.getContentLength();
            long lastModified = urlConnection.getLastModified();

            System.out.println("Download length = " + length);

            InputStream in = urlConnection.getInputStream();

            try {

                // Optional header holding the expected checksum as hexadecimal text; when it is
                // absent, no check is done.
                String expectedCrc = urlConnection.getHeaderField("arc.check.sum");

                if (expectedCrc != null) {
                    System.out.println("Source check sum: " + expectedCrc);
                }

                // Create destination file ..

                agentFile.getParentFile().mkdirs();

                FileOutputStream agentStream;

                try {
                    // If the destination cannot be opened the attempt fails, and the finally still
                    // closes the response stream.
                    agentStream = new FileOutputStream(agentFile);
                } catch (FileNotFoundException e) {
                    return false;
                }

                // Save downloaded contents to file ..

                try {

                    byte[] b = new byte[1024];
                    // Counts down from the announced length. For example, 2500 bytes arriving as
                    // 1024, 1024 and 452 leave 0 and end the loop.
                    int remaining = length;

                    // With a known length this runs until remaining reaches 0; with an unknown
                    // length it runs until the end of the stream. A length of 0 skips the loop and
                    // leaves an empty file.
                    while (remaining > 0 || length < 0) {

                        int n = in.read(b);

                        // The end of the stream before the announced length arrives discards the
                        // partial file and fails this attempt.
                        if (n == -1) {

                            if (length < 0) {
                                break;
                            }

                            agentStream.close();
                            FileUtils.deleteFile(agentFile);

                            return false;
                        }

                        if (n > 0) {
                            agentStream.write(b, 0, n);
                            remaining -= n;
                        }
                    }

                    if (remaining > 0) {
                        throw new Exception("Did not read all of the data: expected " + length + ", but read " + (length - remaining));
                    }

                    agentStream.close();

                } catch (Throwable t) {

                    // Any read or write error is printed, and the partial file is closed and
                    // discarded.
                    t.printStackTrace();

                    agentStream.close();
                    FileUtils.deleteFile(agentFile);

                    return false;
                }

                // Verify the check sum of the downloaded file, if one was provided ..

                if (expectedCrc != null) {

                    // The header is parsed in base 16, so "ff" compares as 255; text that cannot
                    // be parsed throws and is caught by the outer handler as a failed attempt.
                    long e = Long.parseLong(expectedCrc, 16);
                    long v = FileCrc32.computeFileCrc(agentFile);

                    if (v != e) {
                        System.out.println("Download error: check sums do not match. Expected: " + expectedCrc + ", but found: " + Long.toHexString(v));
                        FileUtils.deleteFile(agentFile);
                        return false;
                    }
                }

            } finally {
                in.close();
            }

            // Update stamp file ..

            DataOutputStream stampWriter = new DataOutputStream(new FileOutputStream(stampFile));

            try {
                // Stores the server's last-modified value, not the local time, so isCurrentVersion
                // compares two values that both come from the server.
                stampWriter.writeLong(lastModified);
            } finally {
                stampWriter.close();
            }

            return true;

        } catch (Throwable t) {

            t.printStackTrace();

            return false;
        }
    }

    public AgentMonitor getPort() {
        return this.port;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean isUnavailable() {
        return this.unavailable;
    }

    @Override
    public String getName() {
        return "agent-launch";
    }

    /**
     * Mark that this agent launch task should stop waiting for the agent to start.
     */
    public synchronized void requestStop() {

        // Seen by doWork only between polls; it has no effect on a download in progress.
        this.stopRequested = true;
    }

    /**
     * Test whether this task has been asked to stop waiting for the agent.
     * 
     * @see #requestStop()
     */
    public synchronized boolean isStopRequested() {
        return this.stopRequested;
    }

    /**
     * Rethrows the given throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException toThrow(Throwable t) throws T {
        // The unchecked cast lets a checked exception leave a method that does not declare it; the
        // RuntimeException return type only lets call sites write throw.
        throw (T) t;
    }
}
