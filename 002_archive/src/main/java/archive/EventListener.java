package archive;

/**
 * Event listener.
 */
public interface EventListener {
    
    /**
     * Receives the event as a writer to add output to.
     */
    public void handle(XmlStringWriter w);

    /**
     * Same as handle.
     */
    public default void configure(XmlStringWriter w) {
        handle(w);
    }

}
