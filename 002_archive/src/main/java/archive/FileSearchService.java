/*
 * Handles the file.search agent command: it reads the file kind, root path, paging (idx from 0,
 * size 100 by default), deep, count and pattern, runs a FileSearchTask with them and writes its
 * result XML, allowing 10000 ms.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;

public class FileSearchService implements AgentCommand {

	@Override
	public void execute(String processId, XmlElement args, XmlWriter w) throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid {
		String fileTypeStr = args.selectValue("type");
		FileKind type = FileKind.parse(fileTypeStr);
		
		String pathString = args.selectValue("path");
		long idx = args.selectLongOr("idx", 0L);
		int size = args.selectIntOr("size", 100);
		boolean recur = args.selectBooleanOr("deep", false);
		boolean countOnly = args.selectBooleanOr("count", false);
		String pattern = args.selectValue("pattern");
		
		// No path leaves the root null.
		File rootPath = null;
		if (pathString != null) {
			rootPath = new File(pathString);
		}
		FileSearchTask t = new FileSearchTask(processId, rootPath, type, idx, size, recur, pattern, countOnly, false);
		t.submitWithTimeoutAndWriteXml(w, 10000L);
	}
	
	@Override
	public String getName() {
		return "file.search";
	}
}
