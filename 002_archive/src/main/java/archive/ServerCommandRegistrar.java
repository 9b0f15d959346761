/*
 * Registers the single server-side service execution command with the command registry.
 */
package archive;

public class ServerCommandRegistrar {
	
	public static void register() {
		CommandRegistry.register(new ServerServiceExecuteCommand());
	}

}
