/*
 * Agent command "asset.shapefile.download.to.file": reads the target file, a where expression, the
 * geometry type, a template element and the licence and export-record specs. It builds a
 * ShapefileDownloadTask from these values, submits it and writes the task's XML to the output.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;

public class ShapefileDownloadToFileService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid {

        // the file
        File file = new File(request.selectValue("file"));

        // where: selection expression
        String namespaceFilter = request.selectValue("where");

        // shape type, polygon by default
        String shapeType = request.selectValueOr("geometry", "polygon");

        // The template element is handed to the task as is, unlike licences and export-record,
        // which are parsed first.
        XmlElement fileTemplate = request.findNode("template");
        ExportFilesSpec exportFiles = ExportFilesSpec.parse(request.findNode("licences"));

        // download record action
        AssetCollectionInfo downloadedAssetsRecordSpec = AssetCollectionInfo.parse(request.findNode("export-record"));

        ShapefileDownloadTask task = new ShapefileDownloadTask(server, file, namespaceFilter, shapeType, fileTemplate, exportFiles, downloadedAssetsRecordSpec);
        task.submitAndWriteXml(output);
    }

    @Override
    public String getName() {
        return "asset.shapefile.download.to.file";
    }
}
