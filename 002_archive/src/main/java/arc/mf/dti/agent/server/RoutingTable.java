package arc.mf.dti.agent.server;

import archive.AgentRoute;
import archive.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class RoutingTable {

	/**
	 * Keyed by route name. Every access is synchronized on the map itself.
	 */
	private static Map routes;

	static {

		routes = new HashMap();
	}

	/**
	 * Registers a route under its name.
	 */
	public static void addRoute(AgentRoute route) {

		synchronized (RoutingTable.routes) {

			// Registering a name that is already present replaces the earlier route.
			RoutingTable.routes.put(route.getName(), route);
		}
	}

	/**
	 * Returns the route with the given name.
	 */
	public static AgentRoute getRoute(String routeName)
			throws RoutingTable.ExNoRoute {

		synchronized (RoutingTable.routes) {

			AgentRoute r = (AgentRoute) RoutingTable.routes.get(routeName);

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

		AgentRoute route = RoutingTable.getRoute(routeName);

		// Opened outside the lock. The caller owns the connection and must close it.
		ServerConnection sc = route.openConnection();

		return sc;
	}
}
