/*
 * Agent command "asset.import": collects naming, metadata, geometry, content and tuning values
 * from the request. It builds an AssetImportTask that either creates a new asset or updates an
 * existing one, and attaches any named variables. It then starts the task and writes the task id
 * to the output. An absent asset element selects the create path.
 */
package archive;

import arc.xml.xpath.XPath;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetImportService implements AgentCommand {
    @Override
    public String getName() {
        return "asset.import";
    }

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws ExSyntaxError, XPath.ExInvalid {
        // -1 when a new asset is to be created
        long assetId = request.selectLongOr("asset", -1);
        String namespace = request.selectValue("namespace");
        String name = request.selectValue("name");
        String type = request.selectValue("type");
        String model = request.selectValue("model");
        String description = request.selectValue("description");
        boolean isCollection = request.selectBooleanOr("collection", false);
        boolean isLicensed = request.selectBooleanOr("licence", false);
        XmlElement meta = request.findNode("meta");
        boolean replaceAllMeta = request.selectBooleanOr("replace-all-meta", false);
        boolean allowUnrecognizedMetaElements = request.selectBooleanOr("allow-invalid-meta", false);
        boolean allowIncompleteMetadata = request.selectBooleanOr("allow-incomplete-meta", false);
        String comment = request.selectValue("comment");
        // cbs, ncdp and compress default to -1 when absent and are passed to the task as given.
        int contentBlockSize = request.selectIntOr("cbs", -1);
        int parallelTasksHint = request.selectIntOr("ncdp", -1);

        XmlElement geometry = request.findNode("geoshape");
        XmlElement relatedAssets = request.findNode("related");

        // Primary Content
        String textEncoding = request.selectValue("profile");
        int compression = request.selectIntOr("compress", -1);
        Collection pfusgs = request.selectNodes("file");

        // Named variables given with the request.
        Map variables = null;
        // variables stays null when selectList returns null. Otherwise each variable element maps
        // its name attribute to its text, and a repeated name keeps the last value.
        List vars = request.selectList("variable");
        if (vars != null) {
            variables = new HashMap();
            for (Object var : vars) {
                XmlElement ve = (XmlElement) var;
                String varname = ve.selectValue("@name");
                String value = ve.getValue();
                variables.put(varname, value);
            }
        }

        AssetImportTask task;
        if (assetId == -1) {
            task = new AssetImportTask(server, namespace, name, type, model, description,
                    isCollection, isLicensed, meta, replaceAllMeta,
                    allowIncompleteMetadata, allowUnrecognizedMetaElements,
                    geometry, relatedAssets,
                    textEncoding, compression,
                    comment, pfusgs, contentBlockSize, parallelTasksHint);
        } else {
            // The update constructor takes the existing id instead of a namespace and receives no
            // model or related element, so those request values are not used on this path.
            task = new AssetImportTask(server, assetId, name, type, description,
                    isCollection, isLicensed, meta, replaceAllMeta,
                    allowIncompleteMetadata, allowUnrecognizedMetaElements,
                    geometry, textEncoding, compression,
                    comment, pfusgs, contentBlockSize, parallelTasksHint);
        }
        // Variables are set before start so they are already in place when the task begins.
        task.setVariables(variables);

        task.start();

        // Only the task's id is written to the output.
        output.writeLongElement("id", task.getId());
    }
}
