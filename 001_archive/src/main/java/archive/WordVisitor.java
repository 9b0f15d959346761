/*
 * Receives each word with its offset; false stops Tokenizer splitting.
 */
package archive;

public interface WordVisitor {

    public boolean accept(String word, int position);

}
