/*
 * Agent command "asset.cache.clear": submits a new CacheClearTask with a timeout value of 10 and
 * writes the task's XML result to the output.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.XmlDocMaker.ExNoRootNode;

public class AssetCacheClearService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode {
        CacheClearTask cleaner = new CacheClearTask();
        cleaner.submitWithTimeoutAndWriteXml(output, 10L);
    }

    @Override
    public String getName() {
        return "asset.cache.clear";
    }
}
