/*
 * A command with no arguments and no result, run by calling execute.
 */
package arc.mf.client.util;

public interface Action {
	public void execute();
}
