package archive;

import arc.mf.dti.agent.task.Task;

import java.io.File;

/**
 * file.list: the entries of a folder (of the kind given, from idx, at most size of them, sorted by
 * name when asked), as the task element of a file search run at once; an error when the folder
 * can't be listed.
 */
public class FileListCommand implements AgentCommand {

	@Override
	public String getName() {
		return "file.list";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws Throwable {
		// Defaults: idx 0, at most 100 entries, unsorted.
		Task t = new FileSearchTask(agent, new File(args.selectValue("path")), FileKind.parse(args.selectValue("type")),
				args.selectLongOr("idx", 0L), args.selectIntOr("size", 100), false, null, true,
				args.selectBooleanOr("sort", false));
		t.execute();
		// The task's error is rethrown so that the service answers with an error, not a partial
		// list.
		if (t.getError() != null) {
			throw t.getError();
		}
		t.writeXml(w, true);
	}
}
