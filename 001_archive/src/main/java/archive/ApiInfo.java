package archive;

/**
 * Api information.
 *
 */
public class ApiInfo {

	/**
	 * Get the current version of the API.
	 */
	public static String getVersion()
	{
		// A constant string.
		return "0.1";
	}
	
	/**
	 * The maximum size for a message.
	 */
	public static int maxSize = 65535;
}
