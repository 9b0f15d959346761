package archive;

import java.util.HashSet;

/**
 * Collects words into a set
 */
public class WordCollector implements WordVisitor {

    /**
     * The minimum length of a word
     */
    private int minLength;

    /**
     * The maximum length of a word
     */
    private int maxLength;

    /**
     * The set of words that is lazily constructed
     */
    private java.util.Set words;

    /**
     * Construct a word collector using a range of sizes as criteria
     */
    public WordCollector(int minimum, int maximum) {

        // The bounds are inclusive and compared with String.length(), which counts UTF-16 units
        // rather than code points.
        this.minLength = minimum;
        this.maxLength = maximum;
        this.words = null;
    }

    /**
     * Get the set of collected words or null if none were collected
     * 
     * @return A set with zero or more words
     */
    public java.util.Set getWords() {
        // Null rather than an empty set when nothing was collected, so callers must check for
        // null.
        return this.words;
    }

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
    @Override
    public boolean accept(String word, int sequence) {

        // Do not gather this word into the set if it is of the wrong size
        if ((word.length() < this.minLength)
                || (word.length() > this.maxLength)) {
            // A word outside the range is skipped, but scanning continues.
            return true;
        }

        // Lazily construct the word set
        if (this.words == null) {
            this.words = new HashSet();
        }

        // Add the word to the set
        this.words.add(word);

        // Continue parsing words
        return true;
    }
}
