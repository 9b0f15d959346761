package archive;

public class VersionInfo {

	/**
	 * Returns the version string for this build
	 * @return version string
	 */
	public static String getVersion() {
		// Fixed string compiled into the class; change it here for each build.
		return "3.8.058";
	}
}
