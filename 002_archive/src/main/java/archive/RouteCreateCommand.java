/*
 * Adds a routing table entry for the calling agent built from the protocol, host, port, optional
 * proxy and cookie in the arguments. When check is set, the new route is pinged at once. Any
 * failure is printed and rethrown unchanged.
 */
package archive;

import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;
import arc.network.HostAddress.ExHostUnknown;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

public class RouteCreateCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExNoRoute, ExHostUnknown,
			ExSyntaxError, ExInvalid {
		String protocol = args.selectValue("protocol");
		String host = args.selectValue("host");
		// A missing port or proxy port becomes -1.
		int port = args.selectIntOr("port", -1);
		String proxyHost = args.selectValue("proxy/host");
		int proxyPort = args.selectIntOr("proxy/port", -1);
		String cookie = args.selectValue("cookie");
		HostPort proxy = null;
		// A proxy is built only when a proxy host is given; a proxy port on its own is ignored.
		if (proxyHost != null) {
			proxy = new HostPort(proxyHost, proxyPort);
		}
		boolean check = args.selectBoolean("check");
		System.out.println("Routing to " + host + " [port=" + port + "]  via proxy " + proxyHost + " ["
				+ proxyPort + "]");
		try {
			RoutingTable.add(new RouteEntry(protocol, new HostPort(host, port), proxy, agent, cookie));
			if (check) {
				RouteCheckCommand.checkRoute(agent, w);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	@Override
	public String getName() {
		return "route.create";
	}

}
