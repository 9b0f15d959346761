/*
 * Agent command "asset.download.to.cache": reads an asset id, an optional version and three flags
 * from the request, and asks AssetStore for a download task for that asset. It can attach a
 * callback that opens the downloaded file, then submits the task and writes its XML to the output.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.mf.dti.agent.ApplicationManager;
import arc.mf.dti.agent.modules.asset.Asset;
import arc.mf.dti.agent.server.RoutingTable;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.ApplicationManager.ExNoDesktop;
import arc.mf.dti.agent.modules.asset.Asset.ExNoContent;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;

public class AssetDownloadToCacheService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExServer,
            ServerClient.ExSessionInvalid,
            ApplicationManager.ExNoDesktop,
            Asset.ExNoContent,
            RoutingTable.ExNoRoute,
            XmlDocMaker.ExNoRootNode,
            ExSyntaxError,
            XPath.ExInvalid,
            IOException {

        long id = request.selectLong("id");
        // The version defaults to 0 when the id element has no version attribute.
        int version = request.selectIntOr("id/@version", 0);
        boolean decompress = request.selectBooleanOr("decompress", false);
        boolean callOpen = request.selectBooleanOr("open", false);
        boolean readOnly = request.selectBooleanOr("read-only", false);
        AssetDownloadTask task = AssetStore.fetchAsset(server, id, version, decompress, readOnly);
        // When open is requested, an OpenFileCallback is added as a cleanup task so the task's
        // destination is opened through the desktop application manager. It is added before the
        // task is submitted.
        if (callOpen) {
            task.addCleanupTask(new OpenFileCallback(this, task));
        }
        task.submitAndWriteXml(output);
    }

    @Override
    public String getName() {
        return "asset.download.to.cache";
    }
}
