package archive;

/**
 * Handles the attachments returned by a service call.
 */
public interface OutputHandler{
	/**
     * The minimum number of outputs acceptable from an invocation of the
     * service.
     */
    public abstract int getMinOutputs();
    
    /**
     * The maximum number of outputs acceptable from an invocation of the
     * service.
     */
    public abstract int getMaxOutputs();
      
    /**
     * Invoked when the number of received outputs is known.
     */
    public abstract void setReceivedCount(int nbOutputs);
    
    /**
     * Returns true if this method takes ownership of the stream.
     */
    public abstract boolean consume(AbstractStream reference,String mimeType);
}
