package archive;

public class CommandRegistrar {
	
	public static void register() {
		CommandRegistry.register(new RouteCreateCommand());
		CommandRegistry.register(new RouteCheckCommand());
		CommandRegistry.register(new RouteDescribeCommand());
		// Left out until its class compiles (it needs ProxyCredentials and the route's proxy key):
		// CommandRegistry.register(new RouteProxyCredentialsSetCommand());	
		CommandRegistry.register(new RemoteServiceExecuteCommand());
	}
}
