/*
 * Registers six download-related commands with CommandRegistry, including the archive download to
 * file and cache clearing.
 */
package archive;

public class DownloadCommands {

	public static void registerDownloadCommands() {
		CommandRegistry.register(new AssetImportService());
		CommandRegistry.register(new AssetDownloadToCacheService());
		CommandRegistry.register(new AssetDownloadToFileService());
		CommandRegistry.register(new ArchiveDownloadCommand());
		CommandRegistry.register(new ShapefileDownloadToFileService());
		CommandRegistry.register(new AssetCacheClearService());
	}
	
	
}
