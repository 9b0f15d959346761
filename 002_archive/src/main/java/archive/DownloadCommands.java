package archive;

public class DownloadCommands {

	public static void registerDownloadCommands() {
		// Left out until their classes compile (AssetImportTask, ArchiveDownloader):
		// CommandRegistry.register(new AssetImportService());
		CommandRegistry.register(new AssetDownloadToCacheService());
		CommandRegistry.register(new AssetDownloadToFileService());
		// CommandRegistry.register(new ArchiveDownloadCommand());
		CommandRegistry.register(new ShapefileDownloadToFileService());
		CommandRegistry.register(new AssetCacheClearService());
	}
	
	
}
