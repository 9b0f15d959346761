package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Reads and writes the rendezvous file (AgentConfig.getRendezvousFile()): the agent writes the
 * ports it has bound there, so that the processes which start it can find it, and reads it back at
 * the next start to reuse the secure port.
 * <p>
 * The file is a properties file with the keys "port" and "ssl.port" (-1 when there is no secure
 * port).
 */
public class ConfigReader implements PortListener {

    private static final String PORT = "port";
    private static final String SSL_PORT = "ssl.port";

    private File file;

    public ConfigReader(File file) {
        this.file = file;
    }

    /**
     * Returns the ports last written, or null when the file does not exist or cannot be read.
     */
    public AgentMonitor readMonitor() {
        // A missing file, as before the agent's first start, is not an error.
        if (!file.exists()) {
            return null;
        }
        try {
            Properties props = new Properties();
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // A missing key reads as -1; a value that is not a number fails the whole read.
            int port = Integer.parseInt(props.getProperty(PORT, "-1").trim());
            int sslPort = Integer.parseInt(props.getProperty(SSL_PORT, "-1").trim());
            return new AgentMonitor(port, sslPort);
        } catch (Throwable e) {
            System.out.println("Cannot read rendezvous file " + file + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onPortsBound(int port, int securePort) throws IOException {
        Properties props = new Properties();
        props.setProperty(PORT, String.valueOf(port));
        props.setProperty(SSL_PORT, String.valueOf(securePort));
        // getParentFile is null for a bare file name, which is then written in the current
        // directory.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Written beside it and moved in place, so that a reader never sees a half-written file.
        File part = new File(file.getPath() + ".part");
        OutputStream out = new FileOutputStream(part);
        try {
            props.store(out, "DTI agent ports");
        } finally {
            out.close();
        }
        // ATOMIC_MOVE makes the move fail rather than fall back to a copy; REPLACE_EXISTING lets
        // it overwrite the ports last written.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

}
