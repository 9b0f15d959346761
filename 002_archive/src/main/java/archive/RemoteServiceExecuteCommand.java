/*
 * Agent command that runs a named service on the server reached by the agent's route. It sends
 * each input as an attachment and can save returned content to an output file. The service's XML
 * reply is copied to the writer, and the route's session is closed in the finally block whether or
 * not the call succeeds.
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
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class RemoteServiceExecuteCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExAuthenticationFailure, ExNoLicence,
			ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExNoRoute, ExNoRootNode, ExSyntaxError,
			ExInvalid, IOException {
		RouteEntry route = RoutingTable.get(agent);
		String service = args.selectValue("service");
		XmlElement serviceArgs = args.findNode("args");		
		Collection inputs = args.selectNodes("input");
		String output = args.selectValue("output");
		ServerConnection session = route.getSession();
		try {
			// Each input node goes through FileInputMapper; an input that cannot become an
			// attachment appears as null in the list.
			List inputItems = CollectionUtils.map(inputs, new FileInputMapper(this));
			// With no output element no sink is passed to the call.
			FileOutputSink sink = output==null?null:new FileOutputSink(new File(output));
			// A missing args element sends null service arguments.
			XmlElement reply = session.executeWithAttachments(service, serviceArgs == null ? null : serviceArgs.toXml(false), inputItems, sink);
			w.writeNode(reply, false);
		} finally {
			session.close();
		}
	}

	@Override
	public String getName() {
		return "remote.service";
	}

}
