/*
 * Holds one private static HashMap that is shared by every use of the class.
 */
package arc.lock;

import java.util.HashMap;
import java.util.Map;

public class LockTable {

	private static Map locks = new HashMap();

}
