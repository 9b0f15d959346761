package archive;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class DynamicValues {
	/**
	 * Maps a producer name to its DynamicValueProducer; lookups are by exact name and the map is
	 * shared by every caller.
	 */
	private static Map producers = new HashMap();
	
	/**
	 * @param name
	 * @return the producer with the given name
	 * @throws Exception if no producer has been registered under that name
	 */
	@SneakyThrows
	public static DynamicValueProducer getProducer(String name) {
		// An unknown name yields null from the map, which is turned into a thrown exception rather
		// than returned.
		DynamicValueProducer producer = (DynamicValueProducer)producers.get(name);
		if (producer == null) {
			throw new Exception("DynamicValue.Producer '" + name + "' has not been registered");
		}
		return producer;
	}
}
