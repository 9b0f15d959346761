package archive;

public class Bootstrap {

	/**
	 * Does nothing; calling it has no effect.
	 */
	public static void initialize() {
	}

}
