package archive;

import arc.mf.client.ServerClient;
import arc.mf.dti.agent.modules.asset.Asset;
import arc.mf.dti.agent.server.RoutingTable;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static on-disk cache of asset content, placed in nested directories derived from the asset id.
 */
public class AssetStore {

	/* Root cache directory. */
	private static File cacheRoot;

	/**
	 * Must run before pathFor or changeRoot, which read cacheRoot and levelSizes. A failed mkdirs
	 * is not detected here.
	 */
	public static void setRoot(File directory) {
		/* Create the root directory in case it does not exist. */
		directory.mkdirs();
		AssetStore.cacheRoot = directory;
		computeLevelSizes();
	}

	/**
	 * Passing the current root does nothing. Otherwise the old root's files and the known
	 * downloads are cleared before switching.
	 */
	public static synchronized void changeRoot(File newCacheRoot) {
		if (cacheRoot.equals(newCacheRoot)) {
			return;
		}

		/* Wipe current cache root. */
		AssetStore.clearCache(null);

		/* Make the new cache directory and continue. */
		newCacheRoot.mkdirs();
		cacheRoot = newCacheRoot;
		computeLevelSizes();
	}

	/* Powers used for building hierarchy of cache files. */
	private static long levelSizes[];

	/**
	 * Fills the array with 10^10, 10^8, 10^6, 10^4 and 10^2, largest first.
	 */
	private static void computeLevelSizes() {
		long two = 100;
		AssetStore.levelSizes = new long[5];
		for (int at = levelSizes.length - 1; at >= 0; at--) {
			levelSizes[at] = two;
			two *= 100;
		}
	}

	public static synchronized void clearCache(DeleteListener l) {
		/* Delete the files. */
		FileDeleter.deleteChildren(cacheRoot, l);
		/* Remove known activities. */
		activeEntries.clear();
	}

	/* Downloads currently known to the cache, keyed by asset reference. */
	static Map activeEntries = new HashMap();

	/**
	 * Returns the running download for the asset, a task for a file already in the cache, or a new
	 * download.
	 */
	public static AssetDownloadTask fetchAsset(String connectionName,
			long assetId, int version, boolean withContent, boolean notify)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, Asset.ExNoContent, RoutingTable.ExNoRoute,
			ExSyntaxError, XPath.ExInvalid, IOException {
		/* Retrieve basic asset's info */
		AssetRef2 assetInfo = fetchAssetInfo(connectionName, assetId, version,
				withContent);

		return getOrCreateEntry(connectionName, assetInfo, version, notify);
	}

	private static AssetRef2 fetchAssetInfo(String connectionName,
			long assetId, int version, boolean withContent)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, Asset.ExNoContent, RoutingTable.ExNoRoute,
			ExSyntaxError, XPath.ExInvalid, IOException {
		ServerConnection cxn = RoutingTable.getRoute(connectionName).getConnection();
		try {
			XmlStringWriter args = new XmlStringWriter();
			args.add("id", new String[] { "version", String.valueOf(version) },
					assetId);

			XmlElement assetElement = cxn.execute("asset.get", args.getResult());

			int contentId = assetElement.selectIntOr("asset/content/@id", -1);

			// An asset without a content id cannot be cached.
			if (contentId == -1) {
				throw new Asset.ExNoContent(assetId, version);
			}

			String name = assetElement.selectValue("asset/name");
			String typeExt = assetElement.selectValue("asset/content/type/@ext");

			/* Prefer the extension from the asset name over its file type. */
			String ext = FileDeleter.getExtension(name);
			if (ext == null) {
				ext = typeExt;
			}

			/* Base name without its extension. */
			name = FileDeleter.removeExtension(name);

			String versionStr = assetElement.selectValue("asset/@version");

			if (name == null) {
				name = "asset_id_" + String.valueOf(assetId);
			}

			// For example, "scan.tif" at server version 3 becomes "scan_v_3.tif". Without a name
			// it becomes "asset_id_<id>_v_3".
			name = name + "_v_" + versionStr;

			if (ext != null) {
				name = name + "." + ext;
			}

			AssetRef2 sa = new AssetRef2(assetId, version, contentId,
					withContent, name);
			return sa;
		} finally {
			cxn.close();
		}
	}

	private static AssetDownloadTask getOrCreateEntry(String connectionName, AssetRef2 owner,
			int version, boolean notify) {

		AssetDownloadTask task;
		// Lookup and insertion share one lock so concurrent requests for the same ref get one
		// task. The early return for an existing file registers no evictor.
		synchronized (activeEntries) {
			task = (AssetDownloadTask) activeEntries.get(owner);

			if (task == null) {
				/* Not known yet. Maybe the file exists? */
				File target = AssetStore.fileFor(owner);
				if (target.exists()) {
					/* Exists on filesystem, we're done. */
					return new AssetDownloadTask(target);
				}
				List downloadTasks = new ArrayList(1);
				downloadTasks.add(owner);

				/* Pull it from the network. */
				task = new AssetDownloadTask(
						connectionName,
						downloadTasks,
						null,
						null,
						true,
						true,
						false,
						owner.getWithContent(),
						false,
						notify,
						null,
						target,
						0,
						ExistingFileAction.OVERWRITE,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						null);

				activeEntries.put(owner, task);
			}
		}

		/* Always need to clean up after ourselves when done. */
		task.addFinishTask(new CacheEntryEvictor(owner));
		return task;
	}

	static File fileFor(AssetRef2 owner) {
		return pathFor(owner.getAssetId(), owner.getContentId(),
				owner.getFileName());
	}

	public static File pathFor(long assetId, int contentId, String fileName) {
		long working = assetId;
		/* Figure out where the asset is. */
		File directory = cacheRoot;
		// For id 1234567 the levels give 0/0/1/23/45, and the last remainder, 67, is dropped. The
		// full id and the content id then follow as leaf directories.
		for (int level = 0; level < levelSizes.length; level++) {
			long currentPower = levelSizes[level];

			long quotient = working / currentPower;

			long remainder = working % currentPower;

			directory = new File(directory, String.valueOf(quotient));

			working = remainder;
		}

		working = assetId;
		directory = new File(directory, String.valueOf(working));

		directory = new File(directory, String.valueOf(contentId));

		/* Include the file name with the result to make clear what it is. */
		String safeName = fileName.replace('/', '_').replace('\\', '_');
		if (safeName.equals(".") || safeName.equals("..")) {
			safeName = "_";
		}
		return new File(directory, safeName);
	}
}
