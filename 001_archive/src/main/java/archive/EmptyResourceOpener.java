package archive;

import java.io.InputStream;

/**
 * Used when no schemas are available; every lookup acts like an empty schema.
 */
public class EmptyResourceOpener implements ResourceOpener {
	public static final EmptyResourceOpener INSTANCE = new EmptyResourceOpener();
	
	public EmptyResourceOpener() {
		//nothing needed
	}
	
	/**
	 * Since we do not have any schemas to open, this always returns an empty stream.
	 */
	public InputStream openResource(String assetPath, String path) {
		// A new zero-length stream is made on each call.
		return new LimitedInputStream(0L);
	}
}
