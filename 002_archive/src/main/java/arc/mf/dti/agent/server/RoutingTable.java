/*
 * Keeps one map, shared across the process, from route name to RouteEntry, with both registration
 * and lookup locked on that map. Looking up a name that isn't registered throws ExNoRoute instead
 * of returning null. The connection helpers resolve a route and open a new connection, which the
 * caller then owns and must close, as AssetImportProfile does in its finally block.
 */
package arc.mf.dti.agent.server;

import archive.RouteEntry;
import archive.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class RoutingTable {

	private static Map routes;

	static {

		routes = new HashMap();
	}

	/**
	 * Registers a route under its name.
	 */
	public static void addRoute(RouteEntry route) {

		synchronized (RoutingTable.routes) {

			// Registering a second route under an existing name replaces the earlier entry.
			RoutingTable.routes.put(route.getName(), route);
		}
	}

	/**
	 * Returns the route with the given name.
	 */
	public static RouteEntry getRoute(String routeName)
			throws RoutingTable.ExNoRoute {

		synchronized (RoutingTable.routes) {

			RouteEntry r = (RouteEntry) RoutingTable.routes.get(routeName);

			if (r == null) {

				throw new RoutingTable.ExNoRoute(routeName);
			}

			return r;
		}
	}

	/**
	 * Opens a server connection through the route with the given name.
	 */
	public static ServerConnection getRouteClient(String routeName)
			throws RoutingTable.ExNoRoute {

		RouteEntry route = RoutingTable.getRoute(routeName);

		// The connection is opened outside the lock, and every call opens a separate connection.
		ServerConnection sc = route.openConnection();

		return sc;
	}

	/**
	 * This and the methods below are one-line aliases of addRoute, getRoute and getRouteClient.
	 */
	public static void add(RouteEntry route) {
		addRoute(route);
	}

	public static RouteEntry get(String routeName) throws RoutingTable.ExNoRoute {
		return getRoute(routeName);
	}

	public static ServerConnection getSession(String routeName) throws RoutingTable.ExNoRoute {
		return getRouteClient(routeName);
	}

	public static ServerConnection sessionFor(String routeName) throws RoutingTable.ExNoRoute {
		return getRouteClient(routeName);
	}

	public static ServerConnection connect(String routeName) throws RoutingTable.ExNoRoute {
		return getRouteClient(routeName);
	}

	public static ServerConnection connectionFor(String routeName) throws RoutingTable.ExNoRoute {
		return getRouteClient(routeName);
	}

	/**
	 * No route is registered under the name.
	 */
	public static class ExNoRoute extends Exception {

		public ExNoRoute(String routeName) {

			super("No route: " + routeName);
		}
	}
}
