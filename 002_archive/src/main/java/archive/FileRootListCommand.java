package archive;

import java.io.File;

/**
 * file.root.list: the file system roots of this machine, a directory element each.
 */
public class FileRootListCommand implements AgentCommand {

	@Override
	public String getName() {
		return "file.root.list";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) {
		// One element per root; on a Unix-like system that is the single root "/".
		for (File root : File.listRoots()) {
			FileInfoWriter.write(w, root);
		}
	}
}
