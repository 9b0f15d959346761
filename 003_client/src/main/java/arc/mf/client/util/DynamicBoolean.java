package arc.mf.client.util;

/**
 * A boolean expression that may change its value.
 */
public interface DynamicBoolean {
	/**
	 * Re-evaluated on every call, so the result may differ between calls.
	 */
	boolean isTrue();
	
	DynamicBoolean TRUE = new DynamicBoolean() {
		public boolean isTrue() { return true; }
	};
	
	DynamicBoolean FALSE = new DynamicBoolean() {
		public boolean isTrue() { return false; }
	};
}
