package arc.fingerprint;

import java.util.HashMap;
import java.util.Map;

public class DigitalFingerPrintGeneratorRegistry {
	
	/**
	 * This map is static, so all users in the same class loader share one map.
	 */
	private static Map generators = new HashMap();
	

}
