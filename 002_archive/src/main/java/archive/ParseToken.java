package archive;

/**
 * Describes the input token stream.
 */
public class ParseToken {

    public int kind;
    public int beginLine;
    public int beginColumn;
    public String image;
    public ParseToken next;

    @Override
    public String toString() {
        return image;
    }
}

// EOF
