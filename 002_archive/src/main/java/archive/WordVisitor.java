package archive;

/**
 * Defines the interface of a message receipient from the word breaking process
 */
public interface WordVisitor {

    /**
     * Receieve the next word to be parsed
     * 
     * @param word
     *            The next word to parse
     * 
     * @param sequence
     *            The sequence of the word
     * 
     * @return Whether to continue parsing or terminate
     */
    public boolean accept(String word, int sequence);
}
