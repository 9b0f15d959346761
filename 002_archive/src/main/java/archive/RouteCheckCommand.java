/*
 * Opens a session on the agent's route, pings the server, and writes a route element with host and
 * port, nested with an error element when the check fails. The error type shows where the failure
 * happened: proxy-auth when the proxy demands authentication, ping when the ping fails, and
 * connect, with a stack trace, when the session cannot be opened. Failures are written into the
 * reply instead of thrown, but RoutingTable.get sits outside the try, so a missing route still
 * escapes as ExNoRoute.
 */
package archive;

import arc.http.Http.ExProxyAuthenticationRequired;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;

public class RouteCheckCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExNoRoute {
		checkRoute(agent, w);
	}

	/**
	 * Static so that RouteCreateCommand can run the same check right after it adds a route.
	 */
	public static void checkRoute(String agent, XmlWriter w) throws ExNoRoute {
		RouteEntry route = RoutingTable.get(agent);
		try {
			ServerConnection session = route.getSession();
			try {
				session.ping(0L);
				w.startElement("route", new String[] { "host", route.getHost(), "port",
						String.valueOf(route.getPort()) });
				w.endElement();
			} catch (ExProxyAuthenticationRequired e) {
				w.startElement("route", new String[] { "host", route.getHost(), "port",
						String.valueOf(route.getPort()) });
				w.startElement("error", new String[] { "type", "proxy-auth" });
				w.writeElement("message", "Proxy requires authenticiation");
				w.endElement();
				w.endElement();
			} catch (Throwable t) {
				w.startElement("route", new String[] { "host", route.getHost(), "port",
						String.valueOf(route.getPort()) });
				w.startElement("error", new String[] { "type", "ping" });
				w.writeElement("message", "Failed to ping the server: " + t.getClass().getName() + ": "
						+ t.getMessage());
				w.endElement();
				w.endElement();
				t.printStackTrace();
			} finally {
				// Closes the session after every ping outcome, once any error element has been
				// written.
				session.close();
			}
		} catch (ExProxyAuthenticationRequired e) {
			w.startElement("route", new String[] { "host", route.getHost(), "port",
					String.valueOf(route.getPort()) });
			w.startElement("error", new String[] { "type", "proxy-auth" });
			w.writeElement("message", "Proxy requires authenticiation");
			w.endElement();
			w.endElement();
		} catch (Throwable t) {
			w.startElement("route", new String[] { "host", route.getHost(), "port",
					String.valueOf(route.getPort()) });
			w.startElement("error", new String[] { "type", "connect" });
			w.writeElement("message", t.getClass().getName() + ": " + t.getMessage());
			w.writeElement("stack", Exceptions.getStackTrace(t));
			w.endElement();
			w.endElement();
		}
	}

	@Override
	public String getName() {
		return "route.check";
	}
}
