package arc.shell;

/**
 * Keeps the input, error position and detail; the message shows the input up to the error
 * position.
 */
public class ShellSyntax$ExSyntax extends Exception {
    private int position;
    private String detail;
    private String input;

    public ShellSyntax$ExSyntax(String input, int pos, String syntaxMsg) {
        super(buildMessage(input, pos, syntaxMsg));
        this.input = input;
        position = pos;
        detail = syntaxMsg;
    }

    /**
     * Throws if pos is negative or past the end of the input.
     */
    public static String truncate(String input, int pos) {
        String parsed = input.substring(0, pos);
        parsed = parsed + " ... ";
        return parsed;
    }

    private static String buildMessage(String i, int p, String m) {
        return "syntax error in arguments '" + truncate(i, p) + "' :" + m;
    }
}
