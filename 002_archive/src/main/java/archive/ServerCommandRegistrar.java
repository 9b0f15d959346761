package archive;

public class ServerCommandRegistrar {
	
	public static void registerAll() {
		CommandRegistry.register(new ServerServiceExecuteCommand());
	}

}
