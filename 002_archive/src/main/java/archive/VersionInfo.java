/*
 * Returns fixed build identification strings; version() just returns getVersion().
 */
package archive;

public class VersionInfo {

    public static String getVersion() {

	return "3.8.058";
    }

    public static String getBuildDate() {

	return "31-Jan-2014 18:24:10 EST";
    }

    public static String version() {

	return getVersion();
    }
}
