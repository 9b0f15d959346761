package archive;

import arc.xml.XmlDocMaker;
import arc.xml.XmlDocMaker.ExNoRootNode;

public class AssetCacheClearService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode {
        AssetCacheCleaner cleaner = new AssetCacheCleaner();
        cleaner.clear(output, 10L);
    }

    @Override
    public String getName() {
        return "asset.cache.clear";
    }
}
