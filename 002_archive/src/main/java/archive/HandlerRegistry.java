/*
 * Static map from request path to RequestHandler. Both register and lookup add a missing leading
 * slash, so "a" and "/a" are the same key. lookup ignores the host, and a later registration for a
 * path replaces the earlier one.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public class HandlerRegistry {

    private static Map handlers;

    static {
        handlers = new HashMap();
    }

    public static void register(String path, RequestHandler handler) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        HandlerRegistry.handlers.put(path, handler);
    }

    public static RequestHandler lookup(String host, String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return (RequestHandler) HandlerRegistry.handlers.get(path);
    }

}
