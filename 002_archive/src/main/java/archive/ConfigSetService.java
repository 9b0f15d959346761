/*
 * Agent command "agent.config.set": loads the agent configuration and stores the request's
 * settings element as the configuration of the application named in app. It writes no output.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;

public class ConfigSetService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        String application = request.selectValue("app");
        XmlElement settings = request.findNode("settings");
        AgentConfig config = AgentConfig.load();
        config.setConfiguration(application, settings);
    }

    @Override
    public String getName() {
        return "agent.config.set";
    }

}
