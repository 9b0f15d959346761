package archive;

import java.io.Reader;

/**
 * Word lookup; instances are obtained through DictionaryRegistry.
 */
public interface Dictionary {

    /**
     * Returns true if the word is in the dictionary.
     */

    public boolean containsWord(String word);

    /**
     * Checks the words read from the input against the dictionary.
     */

    public boolean containsWordsFrom(Reader input);


}
