package archive;

public class CommandRegistrar {
	
	public static void register() {
		// Left out until their classes compile (they need the routing table, RouteEntry and server
		// sessions):
		// CommandRegistry.register(new RouteCreateCommand());
		// CommandRegistry.register(new RouteCheckCommand());
		// CommandRegistry.register(new RouteDescribeCommand());
		// CommandRegistry.register(new RouteProxyCredentialsSetCommand());	
		// CommandRegistry.register(new RemoteServiceExecuteCommand());
	}
}
