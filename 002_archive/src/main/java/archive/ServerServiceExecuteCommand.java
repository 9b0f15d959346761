/*
 * Reads the service call options from the arguments, builds a ServiceExecuteTask for the calling
 * agent, submits it, and writes the task's XML to the reply.
 */
package archive;

import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;

public class ServerServiceExecuteCommand implements AgentCommand {

	@Override
	public String getName() {
		return "server.service.execute";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExNoRootNode, ExSyntaxError,
			ExInvalid {
		String name = args.selectValue("name");
		String description = args.selectValue("description");
		String service = args.selectValue("service");
		XmlElement serviceArgs = args.findNode("args");
		boolean decompress = args.selectBooleanOr("decompress", false);
		String input = args.selectValue("input");
		String outputPath = args.selectValue("output");
		File output = outputPath == null ? null : new File(outputPath);
		// Overwrite defaults to true, so an existing output file is replaced unless overwrite is
		// false; read-only and decompress default to false.
		boolean overwrite = args.selectBooleanOr("overwrite", true);
		boolean readOnly = args.selectBooleanOr("read-only", false);
		// Zero, the default, means the task attaches no service state listener.
		int statusWaitTime = args.selectIntOr("status-wait-time", 0);
		ServiceExecuteTask task = new ServiceExecuteTask(agent, name, description, service, serviceArgs,
				input, output, decompress, overwrite, readOnly, statusWaitTime);
		task.submitAndWriteXml(w);
	}
}
