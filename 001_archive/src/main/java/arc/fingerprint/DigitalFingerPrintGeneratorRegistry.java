/*
 * Keeps one static map shared process-wide and defines GeneratorNotFound, a NotFoundException
 * subtype.
 */
package arc.fingerprint;

import java.util.HashMap;
import java.util.Map;
import arc.exception.NotFoundException;

public class DigitalFingerPrintGeneratorRegistry {
	
	private static Map generators = new HashMap();
	

	public static class GeneratorNotFound extends NotFoundException {

	}
}
