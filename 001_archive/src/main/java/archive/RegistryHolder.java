/*
 * Keeps a static handler; setting one also replaces the shared map with a new empty HashMap.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public class RegistryHolder {
  static Map map = null;
  static Handler handler = null;

  public static void setHandler(Handler handler) {
    map = new HashMap();
    RegistryHolder.handler = handler;
  }

}
