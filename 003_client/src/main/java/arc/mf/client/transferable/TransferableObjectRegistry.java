/*
 * Maps each type name to the one factory that can rebuild objects of that type from their state.
 */
package arc.mf.client.transferable;

import java.util.HashMap;
import java.util.Map;

public class TransferableObjectRegistry {

	public static class ExExists extends AssertionError {
		public ExExists(String type) {
			super("The transferable object type '" + type
					+ "' already has a registered factory");
		}
	}

	private static Map<String, TransferableObjectFactory> _fs = new HashMap<String, TransferableObjectFactory>();

	public static <T> void declare(String type, TransferableObjectFactory tof) {
		// A second declare for the same type throws ExExists, an unchecked error.
		if (_fs.containsKey(type)) {
			throw new ExExists(type);
		}
		_fs.put(type, tof);
	}

	public static TransferableObject create(String type, TransferableState s) {
		TransferableObjectFactory tof = _fs.get(type);
		// Unknown types give null.
		if (tof == null)
			return null;
		return tof.create(s);
	}

}
