package archive;

import arc.mf.dti.agent.ApplicationManager;

import java.io.File;

/**
 * file.open: opens the file with the application the desktop associates with it.
 */
public class FileOpenCommand implements AgentCommand {

	@Override
	public String getName() {
		return "file.open";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws Throwable {
		// Writes nothing to the result; the file opens on the machine the agent runs on.
		ApplicationManager.open(new File(args.selectValue("file")));
	}
}
