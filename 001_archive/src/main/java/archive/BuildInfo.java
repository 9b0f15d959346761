package archive;

/**
 * Build information.
 *
 */
public class BuildInfo
{
	/**
	 * Get the current version of the tools.
	 */
	public static String getVersion()
	{
		// Both values are constants in the source.
		return "3.8.058";
	}

	/**
	 * Get the build date for the tools.
	 */
	public static String getBuildDate()
	{
		return "31-Jan-2014 18:24:10 EST";
	}
}
