package arc.mf.dti.agent.modules.asset;

import arc.mf.client.ServerClient;
import archive.RouteEntry;
import archive.FileDeleter;
import archive.FileOutputSink;
import archive.ContentItem;
import archive.TransferSink;
import archive.Profile;
import archive.ServerConnection;
import archive.TextUtils;
import archive.XmlStringWriter;
import arc.file.matching.parser.ExSyntaxError;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;

import java.io.File;
import java.io.IOException;

/**
 * Looks up import profiles stored as assets of type application/arc-fcp.
 */
public class AssetImportProfile {

	/**
	 * Loads the import profile stored in the named asset, using the server
	 * reached through the given route.
	 */
	public static Profile loadImportProfile(String agentRoute, String assetName)
			throws ExSyntaxError, ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, AssetImportProfile.ExNotFound,
			RoutingTable.ExNoRoute, IOException {

		RouteEntry agent = RoutingTable.getRoute(agentRoute);

		ServerConnection sc = agent.openConnection();

		// The connection belongs to this method and is closed in the finally block on every path,
		// including the not-found ones.
		try {

			long assetId = findAssetId(sc, assetName);

			// -1 is the sentinel findAssetId returns when no asset matches the name.
			if (assetId == -1) {

				throw new AssetImportProfile.ExNotFound(assetName);
			}

			Profile profile = AssetImportProfile.fetchImportProfile(sc,
				assetId);

			// A null profile means the asset could not be fetched after the query found it; this
			// is reported the same way as no match.
			if (profile == null) {

				throw new AssetImportProfile.ExNotFound(assetName);
			}

			return profile;

		} finally {

			sc.close();
		}
	}

	/**
	 * Returns the id of the profile asset with the given name, or -1 if there
	 * is none.
	 */
	private static long findAssetId(ServerConnection sc, String assetName)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid {

		XmlStringWriter args = new XmlStringWriter();

		// Single quotes in the name are escaped so that a name such as it's cannot end the quoted
		// literal in the query.
		args.add(
			"where",
			"type='application/arc-fcp' and name='"
					+ TextUtils.escapeSingleQuotes(assetName) + "'");

		// Falls back to -1 when the result has no id element.
		return sc.execute("asset.query", args.getResult()).longValue("id", -1L);
	}

	/**
	 * Downloads the content of the given asset into a temporary file and
	 * parses it as a profile. Returns null if the asset does not exist.
	 */
	private static Profile fetchImportProfile(ServerConnection sc, long assetId)
			throws ExSyntaxError, ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, IOException {

		XmlStringWriter args = new XmlStringWriter();

		args.add("id", assetId);

		// The temporary file is created in the default temp directory, named with the "arc."
		// prefix and the ".fcp" suffix.
		File profileOutputFile = File.createTempFile("arc.", ".fcp");

		try {

			// The asset content is streamed into the temporary file; a reply with no asset element
			// means nothing was found.
			if (sc.executeWithAttachment("asset.get", args.getResult(),
				(ContentItem) null,
				(TransferSink) new FileOutputSink(profileOutputFile))
					.findNode("asset") == null) {

				return null;
			}

			Profile profile = Profile.load(profileOutputFile);

			return profile;

		} finally {

			// The temporary file is deleted whether the profile loads, the asset is missing, or
			// parsing throws.
			FileDeleter.deleteFile(profileOutputFile);
		}
	}

	/**
	 * No import profile asset has the given name.
	 */
	public static class ExNotFound extends Exception {

		public ExNotFound(String assetName) {

			super("Import profile not found: " + assetName);
		}
	}
}
