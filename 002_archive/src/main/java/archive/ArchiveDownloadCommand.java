/*
 * Handles the asset.archive.download.to.file command. It reads the archive options from the
 * request arguments, fills in defaults, and passes them to an ArchiveDownloader, which submits the
 * job and writes its result into the response.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;

public class ArchiveDownloadCommand implements AgentCommand {

    /**
     * Defaults: content and metadata true, purpose "replication", format "aar", compression level
     * 6, and version numbers included. The values for file, where, description and
     * remove-path-prefix have no default.
     */
    @Override
    public void handle(
            String asset, 
            XmlElement args, 
            XmlWriter response) 
            		throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid {
    	
        File    destFile           = new File(args.selectValue("file"));
        String  query              = args.selectValue("where");
        boolean content            = args.selectBooleanOr("content", true);
        boolean metadata           = args.selectBooleanOr("metadata", true);
        String  purpose            = args.selectValueOr(  "purpose", "replication");
        String  format             = args.selectValueOr(  "format", "aar");
        int     clevel             = args.selectIntOr(    "clevel",  6);
        String  description        = args.selectValue(    "description");
        String  removePathPrefix   = args.selectValue(    "remove-path-prefix");
        boolean includeVersionInfo = args.selectBooleanOr("include-version-number", true);
        
        // The licences and export-record child elements are each parsed by their own types.
        ExportFilesSpec exportFilesSpec = 
                ExportFilesSpec.parse(args.findNode("licences"));
        
        // Parse <export-record> element
        AssetCollectionInfo assetCollection = AssetCollectionInfo.parse(
                args.findNode("export-record"));
 
        // The constructor takes description after includeVersionInfo, which is not the order the
        // values are read above; keep this order if arguments are added.
        new ArchiveDownloader(asset, 
                              destFile, 
                              query, 
                              content, 
                              metadata, 
                              purpose, 
                              format, 
                              clevel, 
                              removePathPrefix, 
                              includeVersionInfo, 
                              description, 
                              exportFilesSpec, 
                              assetCollection).submitAndWriteXml(response);
    }

    @Override
    public String getName() {
        return "asset.archive.download.to.file";
    }
}
