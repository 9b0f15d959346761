/*
 * Sets a proxy user and password on the calling agent's route and asks the route to save them. It
 * also records them in the proxy credential store under the route's proxy key, together with the
 * save flag.
 */
package archive;

import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;

public class RouteProxyCredentialsSetCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExAuthenticationFailure, ExNoLicence,
			ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExNoRoute, ExSyntaxError, ExInvalid,
			IOException {
		String name = agent;
		RouteEntry route = RoutingTable.get(name);
		String user = args.selectValue("user");
		String password = args.selectValue("password");
		// The save flag defaults to false and only reaches the stored ProxyCredentials;
		// saveProxyCredentials on the route is called either way.
		boolean save = args.selectBooleanOr("save", false);
		route.setProxyCredentials(user, password);
		route.saveProxyCredentials();
		ProxyCredentialStore.store(route.getProxyKey(), new ProxyCredentials(user, password, save));
	}

	@Override
	public String getName() {
		return "route.proxy.credentials.set";
	}

}
