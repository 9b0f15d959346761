package arc.file.matching.parser;

/**
 * A profile that the profile compiler cannot parse.
 */
public class ExSyntaxError extends Exception {
    /**
     * With this constructor, getMessage returns null.
     */
    public ExSyntaxError() {
    }

    public ExSyntaxError(String message) {
        super(message);
    }
}
