package archive;

/**
 * Start-up hook of the agent's services (AgentMain.initServices). No file of either part says what
 * it set up; RemoteServer.init, which AgentMain calls later, prepares the network layer.
 */
public class ServerInit {

    public static void init() {
    }

}
