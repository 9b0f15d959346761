package archive;

/**
 * Factory for creating MIME-type handlers.
 */
public interface MimeHandlerFactory {

    /**
     * Retrieve a list of supported types as a string array
     * representing the unique names of the types, such as "text/plain".
     * 
     * @return the list of supported MIME types.
     */
    public String[] getSupportedTypes();

    /**
     * Create and return a handler for the supplied type at the supplied index.
     * 
     * @param s The stream to handle.
     * @param mimeType The MIME type to handle.
     * @param index The index of the supported MIME type to handle.
     * @return the handler.
     */
    public Factory createHandler(AbstractStream s, MimeType mimeType, int index);
}
