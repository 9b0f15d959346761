/*
 * Agent command "agent.config.cache.set": loads the agent configuration and sets its cache
 * directory to the path given in the cache element. Nothing is written to the output.
 */
package archive;

import arc.xml.xpath.XPath;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;

public class CacheConfigSetService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws ExSyntaxError, XPath.ExInvalid {
        String cacheDir = request.selectValue("cache");
        AgentConfig config = AgentConfig.load();
        config.setCacheDir(new File(cacheDir));
    }

    @Override
    public String getName() {
        return "agent.config.cache.set";
    }
}
