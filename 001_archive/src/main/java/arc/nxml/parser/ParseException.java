/*
 * Describes a parse failure. When specialConstructor is set and the token fields are filled,
 * getMessage reports the tokens actually found, their line and column, and every token sequence
 * that would have been accepted. Found tokens are read from currentToken.next onward and escaped
 * with addEscapes.
 */
package arc.nxml.parser;

import archive.ParseToken;

public class ParseException extends Exception {
    public ParseToken currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;
    protected String eol = System.getProperty("line.separator", "\n");
    protected boolean specialConstructor = false;

    public ParseException() {
    }

    @Override
    public String getMessage() {
        // The no-arg constructor leaves this false and the token fields unset, so the plain
        // Exception message is used.
        if (!this.specialConstructor)
            return super.getMessage();
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;
        // Each expected sequence becomes one indented line of token images. maxSize keeps the
        // longest sequence length, which caps how many found tokens are printed.
        for (int i = 0; i < this.expectedTokenSequences.length; i++) {
            if (maxSize < this.expectedTokenSequences[i].length)
                maxSize = this.expectedTokenSequences[i].length;
            for (int j = 0; j < this.expectedTokenSequences[i].length; j++)
                expected.append(this.tokenImage[this.expectedTokenSequences[i][j]]).append(" ");
            // A sequence whose last token kind is not 0 gets '...' appended, showing that more
            // input could follow.
            if (this.expectedTokenSequences[i][(this.expectedTokenSequences[i]).length - 1] != 0)
                expected.append("...");
            expected.append(this.eol).append("    ");
        }
        String retval = "Encountered \"";
        ParseToken tok = this.currentToken.next;
        for (int k = 0; k < maxSize; k++) {
            if (k != 0)
                retval += " ";
            // A token of kind 0 prints tokenImage[0] and ends the list, even when fewer than
            // maxSize tokens were shown.
            if (tok.kind == 0) {
                retval += this.tokenImage[0];
                break;
            }
            retval += addEscapes(tok.image);
            tok = tok.next;
        }
        // The position comes from the first unexpected token, currentToken.next, not from
        // currentToken itself.
        retval += "\" at line " + this.currentToken.next.beginLine + ", column " + this.currentToken.next.beginColumn;
        retval += "." + this.eol;
        if (this.expectedTokenSequences.length == 1) {
            retval += "Was expecting:" + this.eol + "    ";
        } else {
            retval += "Was expecting one of:" + this.eol + "    ";
        }
        retval += expected.toString();
        return retval;
    }

    protected String addEscapes(String str) {
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch;

            switch (str.charAt(i)) {
                // NUL characters are dropped, not escaped.
                case '\000':
                    continue;
                case '\b':
                    retval.append("\\b");
                    continue;
                case '\t':
                    retval.append("\\t");
                    continue;
                case '\n':
                    retval.append("\\n");
                    continue;
                case '\f':
                    retval.append("\\f");
                    continue;
                case '\r':
                    retval.append("\\r");
                    continue;
                case '"':
                    retval.append("\\\"");
                    continue;
                case '\'':
                    retval.append("\\'");
                    continue;
                case '\\':
                    retval.append("\\\\");
                    continue;
            }
            if ((ch = str.charAt(i)) < ' ' || ch > '~') {
                String s = "0000" + Integer.toString(ch, 16);
                retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                continue;
            }
            retval.append(ch);
        }
        return retval.toString();
    }
}
