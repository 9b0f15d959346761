package arc.mf.client.file;

/**
 * Used by the framework to signal that a HTML INPUT element is no longer
 * required by a service call.
 *
 */
public interface BrowserFileConsumedHandler {

    /**
     * Signal that the browser file is no longer in use.
     */
    void consumed();
}
