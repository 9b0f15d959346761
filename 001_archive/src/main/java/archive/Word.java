/*
 * Compares and hashes words by their text. getDictionary resolves the dictionary lazily through
 * DictionaryRegistry, using the text as the language, and caches the result.
 */
package archive;

public class Word {

    public boolean equals(Object o) {
        if ( o instanceof Word ) {
            Word w = (Word)o;
            return( getText().equals(w.getText()) );
        } else {
            return false;
        }
    }

    public int hashCode() {
        return( text == null ? 0 : text.hashCode() );
    }

    public String getText() {
        return text;
    }

    /**
     * return the dictionary this word is part of.
     */

    public synchronized Dictionary getDictionary() {
        // synchronized, so concurrent callers resolve once; a null text gets the default
        // dictionary.
        if ( dictionary == null )
            dictionary = DictionaryRegistry.getDictionary(text);
        return dictionary;
    }

    public String toString() {
        return getText();
    }

    private String text;
    private Dictionary dictionary;

}
