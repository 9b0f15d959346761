package archive;

/**
 * Tells which operating system the JVM runs on.
 */
public class OsDetector {

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.startsWith("Windows");
    }

}
