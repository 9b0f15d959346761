/*
 * Holds one token's kind, text, start and end position, and a link to the next token.
 */
package archive;

/**
 * Describes the input token stream.
 */
public class Token {

    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;
    public Token next;

    @Override
    public String toString() { return image; }

    /**
     * Returns a fresh Token for every kind; the argument is not stored, so callers set kind
     * themselves.
     */
    public static final Token newToken(int ofKind) {
        switch(ofKind) {
        default : return new Token();
        }
    }
}
