/*
 * Writes the calling agent's route as XML: the host with its resolved IP address, the port, the
 * protocol and, when one is set, the proxy host and port.
 */
package archive;

import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;

import java.net.UnknownHostException;

public class RouteDescribeCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExNoRoute, UnknownHostException {
		String name = agent;
		RouteEntry entry = RoutingTable.get(name);
		describeRoute(w, entry);
	}

	private void describeRoute(XmlWriter w, RouteEntry entry) throws UnknownHostException {
		w.startElement("route");
		// Resolving the address can throw UnknownHostException, which propagates out of execute
		// with nothing written after the opening route element.
		w.writeElement("host", new String[] { "ip", entry.getAddress().getHostAddress() }, entry.getHost());
		w.writeIntElement("port", entry.getPort());
		w.writeElement("protocol", entry.getProtocol());
		if (entry.getProxy() != null) {
			w.startElement("proxy");
			w.writeElement("host", entry.getProxy());
			w.writeIntElement("port", entry.getProxyPort());
			w.endElement();
		}
		w.endElement();
	}

	@Override
	public String getName() {
		return "route.describe";
	}

}
