/*
 * Agent command "asset.download.to.file": turns the request into an AssetDownloadTask that writes
 * assets to a local file. AssetIdResolver maps asset ids to AssetRef2 records, and the licences,
 * transcodes and export-record elements are each parsed by their own type. The task is then
 * submitted and its XML written to the output.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class AssetDownloadToFileService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid {
        boolean decompress = request.selectBooleanOr("decompress", false);
        // content and content-only default to true; manifest and decompress default to false.
        boolean useContentInfo = request.selectBooleanOr("content", true);
        boolean useProjectContentInfo = request.selectBooleanOr("content-only", true);
        boolean includeManifest = request.selectBooleanOr("manifest", false);
        // Collision handling defaults to the label "rename" and is turned into an
        // ExistingFileAction.
        String collisions = request.selectValueOr("collisions", "rename");
        ExistingFileAction existingFileAction = ExistingFileAction.fromLabel(collisions);
        // Each id element becomes one AssetRef2 carrying the request-wide decompress flag.
        List assetRefs = request.selectMapped("id", new AssetIdResolver(this, decompress));
        Collection namespaces = request.selectNodes("namespace");
        String namespaceFinal = request.selectValue("where");
        File destination = new File(request.selectValue("file"));
        // The read-only flag reaches the task as allowSharedParents; nb-parents defaults to 0.
        boolean allowSharedParents = request.selectBooleanOr("read-only", false);
        int nbNamespaceParentsToImport = request.selectIntOr("nb-parents", 0);
        String transformProfile = request.selectValue("transform/profile");
        String transformCsvTemplate = request.selectValue("transform/csv-template");
        List transformXPaths = (List) request.selectNodes("transform/xpath");
        String transformContext = request.selectValue("context");
        String concatenatedPathXPath = request.selectValue("name-xpath");
        ExportFilesSpec exportFiles = ExportFilesSpec.parse(request.findNode("licences"));
        TranscodeSet transcode = TranscodeSet.parse(request.findNode("transcodes"));
        AssetCollectionInfo downloadedAssetsRecordSpec = AssetCollectionInfo.parse(request.findNode("export-record"));

        // The argument order must match the constructor. The literal false sits between decompress
        // and allowSharedParents, and the null sits between allowSharedParents and destination.
        AssetDownloadTask task = new AssetDownloadTask(server,
                assetRefs,
                namespaces,
                namespaceFinal,
                useContentInfo,
                useProjectContentInfo,
                includeManifest,
                decompress,
                false,
                allowSharedParents,
                null,
                destination,
                nbNamespaceParentsToImport,
                existingFileAction,
                transformProfile,
                transformCsvTemplate,
                transformXPaths,
                exportFiles,
                transcode,
                downloadedAssetsRecordSpec,
                concatenatedPathXPath,
                transformContext);
        task.submitAndWriteXml(output);
    }

    @Override
    public String getName() {
        return "asset.download.to.file";
    }
}
