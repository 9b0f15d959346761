package archive;

import java.io.File;

/**
 * Both files sit directly in the agent home directory. Only paths are built; no file is checked or
 * created.
 */
public class AgentFiles
{
	public static File jarFile()
	{
		return new File(AgentHome.directory(),"dtiagent.jar");
	}
	
	public static File infFile()
	{
		return new File(AgentHome.directory(),"dtiagent.inf");
	}
}
