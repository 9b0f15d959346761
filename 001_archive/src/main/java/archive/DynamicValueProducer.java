package archive;

/**
 * Produces a value that can be injected into a document.
 */
public interface DynamicValueProducer {

	/**
	 * @return the value to be injected into the document
	 */
	public String produceValue();
}
