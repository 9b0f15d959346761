/*
 * Holds a command, its argument array, a working directory and a Vector of variables, all set once
 * by the constructor; the getters return the stored references themselves, so callers share the
 * same array and Vector.
 */
package archive;

import java.util.Vector;

public class CommandSpec {
	private String command;
	private String[] arguments;
	private String directory;
	private Vector variables;
	
	public CommandSpec(String command, String[] arguments, String directory, Vector variables) {
		this.command = command;
		this.arguments = arguments;
		this.directory = directory;
		this.variables = variables;
	}
	
	public String getCommand() { 
		return command; 
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public String[] getArguments() { 
		return arguments; 
	}
	
	public Vector getVariables() {
		return variables;
	}
}
