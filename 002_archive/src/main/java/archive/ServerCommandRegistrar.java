package archive;

public class ServerCommandRegistrar {
	
	public static void register() {
		// Left out until its class compiles (it needs ServiceExecuteTask):
		// CommandRegistry.register(new ServerServiceExecuteCommand());
	}

}
