package archive;

/**
 * An interface for an object to actively listen to configuration changes.
 */
public interface ConfigListener {

    /**
     * Called after each saved configuration change, on the thread that made the change.
     */
    public void onConfigChanged(AgentConfig config);

}
