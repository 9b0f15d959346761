/*
 * Resolves the agent jar and its stamp file inside the configured base directory.
 */
package archive;

import java.io.File;

public class AgentFiles
{
	public static File executableFile()
	{
		return new File(AgentConfig.getBaseDir(),"dtiagent.jar");
	}
	
	public static File stampFile()
	{
		return new File(AgentConfig.getBaseDir(),"dtiagent.inf");
	}
}
