/*
 * Registers the five route and remote-service agent commands with the command registry in one call
 * to register.
 */
package archive;

public class CommandRegistrar {
	
	public static void register() {
		CommandRegistry.register(new RouteCreateCommand());
		CommandRegistry.register(new RouteCheckCommand());
		CommandRegistry.register(new RouteDescribeCommand());
		CommandRegistry.register(new RouteProxyCredentialsSetCommand());	
		CommandRegistry.register(new RemoteServiceExecuteCommand());
	}
}
