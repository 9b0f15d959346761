/*
 * Agent command that reports statistics for an optional file path on behalf of the calling agent
 * and writes the report to the XML output.
 */
package archive;

import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;

public class FileStatisticsCommand implements AgentCommand {

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws ExNoRootNode, ExSyntaxError,
			ExInvalid {
		String path = args.selectValue("path");
		// Without a path element the file stays null and FileStatistics is built with null.
		File file = null;
		if (path != null) {
			file = new File(path);
		}
		FileStatistics statistics = new FileStatistics(agent, file);
		// Ten seconds, in milliseconds, given to the report as its timeout.
		long timeout = 10 * 1000;
		statistics.report(w, timeout);
	}

	@Override
	public String getName() {
		return "file.statistics";
	}

}
