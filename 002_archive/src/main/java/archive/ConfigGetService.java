/*
 * Agent command "agent.config.get": loads the agent configuration and writes the stored settings
 * for the application named in app, wrapped in a settings element.
 */
package archive;

import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

public class ConfigGetService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) throws XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid {
        String application = request.selectValue("app");
        AgentConfig config = AgentConfig.load();
        XmlElement conf = config.getConfiguration(application);
        // When the application has no configuration, the response is empty rather than an error.
        if (conf != null) {
            output.startElement("settings");
            output.writeNode(conf, false);
            output.endElement();
        }
    }

    @Override
    public String getName() {
        return "agent.config.get";
    }
}
