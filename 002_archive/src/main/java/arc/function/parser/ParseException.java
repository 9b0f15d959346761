/*
 * Reports a failure in the function parser. When specialConstructor is set, getMessage builds a
 * message from the failing ParseToken, the expected kind sequences and the tokenImage table;
 * otherwise it returns the plain message. The shown constructor leaves specialConstructor false.
 */
package arc.function.parser;

import archive.ParseToken;

public class ParseException extends Exception {

  public ParseException() {
    super();
    this.specialConstructor = false;
  }
  
  /**
   * Selects getMessage's detailed format; the no-argument constructor sets it false.
   */
  protected boolean specialConstructor;
  
  public ParseToken currentToken;
  
  public int[][] expectedTokenSequences;
  
  public String[] tokenImage;
  
  /**
   * The expected part lists one sequence per line, each image followed by a space; one sequence
   * gives "Was expecting:", more give "Was expecting one of:".
   */
  public String getMessage() {
    if (!this.specialConstructor) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < this.expectedTokenSequences.length; i++) {
      if (maxSize < this.expectedTokenSequences[i].length) {
        maxSize = this.expectedTokenSequences[i].length;
      }
      for (int j = 0; j < this.expectedTokenSequences[i].length; j++) {
        expected.append(this.tokenImage[this.expectedTokenSequences[i][j]]).append(" ");
      }
      // Sequences not ending in kind 0 get a trailing "..." to show more could follow.
      if (this.expectedTokenSequences[i][(this.expectedTokenSequences[i].length - 1)] != 0) {
        expected.append("...");
      }
      expected.append(this.lineSeparator).append("    ");
    }
    String retval = "Encountered \"";
    ParseToken tok = this.currentToken.next;
    // Echoes at most as many tokens as the longest expected sequence, starting at
    // currentToken.next, and stops early at a kind 0 token.
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) {
        retval = retval + " ";
      }
      if (tok.kind == 0) {
        retval = retval + this.tokenImage[0];
        break;
      }
      retval = retval + escape(tok.image);
      tok = tok.next;
    }
    retval = retval + "\" at line " + this.currentToken.next.beginLine + ", column " + this.currentToken.next.beginColumn;

    retval = retval + "." + this.lineSeparator;
    if (this.expectedTokenSequences.length == 1) {
      retval = retval + "Was expecting:" + this.lineSeparator + "    ";
    } else {
      retval = retval + "Was expecting one of:" + this.lineSeparator + "    ";
    }
    retval = retval + expected.toString();
    return retval;
  }
  
  protected String lineSeparator = System.getProperty("line.separator", "\n");
  
  /**
   * NUL characters are dropped, control and quote characters get backslash escapes, and printable
   * ASCII is copied as is.
   */
  protected String escape(String str) {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i)) {
      case 0: 
        break;
      case 8: 
        retval.append("\\b");
        break;
      case 9: 
        retval.append("\\t");
        break;
      case 10: 
        retval.append("\\n");
        break;
      case 12: 
        retval.append("\\f");
        break;
      case 13: 
        retval.append("\\r");
        break;
      case 34: 
        retval.append("\\\"");
        break;
      case 39: 
        retval.append("\\'");
        break;
      case 92: 
        retval.append("\\\\");
        break;
      default:
        char c;
        if (((c = str.charAt(i)) < ' ') || (c > '~')) {
          String s = "0000" + Integer.toString(c, 16);
          retval.append("\\u" + s.substring(s.length() - 4, s.length()));
        } else {
          retval.append(c);
        }
        break;
      }
    }
    return retval.toString();
  }
}
