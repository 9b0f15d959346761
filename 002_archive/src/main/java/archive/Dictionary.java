package archive;

import java.io.Reader;

/**
 * Defines a mechanism for interpreting a source of lexical elements as words.
 */
public interface Dictionary {

    /**
     * Indicates whether the parameter is a word in the dictionary
     * 
     * @param word
     *            The String to test
     * 
     * @return true if the String was found in the dictionary, else false
     */
    public boolean containsWord(String word);

    /**
     * Indicates whether a term sequence obtained from the source is a word in
     * the dictionary
     * 
     * @param source
     *            The source of terms
     * 
     * @return true if the term sequence was found in the dictionary, else false
     */
    public boolean containsWord(Reader source);
}
