package archive;

/**
 * Start-up hook of the agent's services (AgentMain.initServices). No file of either part says
 * which protocol it set up: ServerClient's scheme handlers have no registration method and no
 * ContentItemFactory is implemented anywhere.
 */
public class ProtocolInit {

    public static void init() {
    }

}
