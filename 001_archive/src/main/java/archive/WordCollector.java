/*
 * Collects distinct words whose length lies in an inclusive range, for Tokenizer.tokenize.
 */
package archive;

import java.util.HashSet;
import java.util.Set;

public class WordCollector implements WordVisitor {

    public WordCollector(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        // words stays null until a word is kept, so getWords returns null when nothing matched.
        this.words = null;
    }

    public Set getWords() {
        return words;
    }

    public boolean accept(String word, int position) {
        if (word.length() < minLength) return true;
        if (word.length() > maxLength) return true;
        if ( words == null ) words = new HashSet();
        words.add(word);
        // Always returns true, so splitting never stops early.
        return true;
    }

    private int minLength;
    private int maxLength;
    private Set words;

}
