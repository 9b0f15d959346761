package archive;

/**
 * Start-up hook of the agent's services (AgentMain.initServices). No file of either part holds a
 * shared timer for it to start: the background threads (TaskRegistry's poller, the worker pools)
 * start themselves on first use.
 */
public class TimerInit {

    /**
     * Does nothing, so calling it more than once is harmless.
     */
    public static void init() {
    }

}
