/*
 * Registers the agent's configuration commands and local-file commands with CommandRegistry in one
 * call, each as a new instance. The asset download, import, cache-clear and shapefile commands are
 * not registered here.
 */
package archive;

public class ServiceRegistrar {

    public static void registerAll() {

        // Local Agent configuration
        CommandRegistry.register(new CacheConfigGetService());
        CommandRegistry.register(new CacheConfigSetService());
        CommandRegistry.register(new CacheConfigUnsetService());
        CommandRegistry.register(new ConfigGetService());
        CommandRegistry.register(new ConfigSetService());

        // Local files
        CommandRegistry.register(new FileRootListCommand());
        CommandRegistry.register(new FileListCommand());
        CommandRegistry.register(new FileOpenCommand());
        CommandRegistry.register(new FileSearchService());
        CommandRegistry.register(new FileStatisticsCommand());
    }
}
