package arc.file.matching.parser;

import archive.Node;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

  /**
   * With only this constructor, getMessage() falls back to the plain exception message unless a
   * subclass sets specialConstructor.
   */
  public ParseException() {
    specialConstructor = false;
  }

  public String getMessage() {
    if (!specialConstructor) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    // maxSize becomes the length of the longest expected sequence, so at most that many found
    // tokens are shown.
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      // A sequence whose last ordinal is not 0 gets "..." appended, so the reader knows more input
      // could follow.
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(lineSeparator).append("    ");
    }
    String retval = "Encountered \"";
    Node tok = currentToken.parent;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      // A node whose start is 0 is shown as tokenImage[0] and ends the list, however many tokens
      // maxSize allows.
      if (tok.start == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += escapeString(tok.text);
      tok = tok.parent;
    }
    // Line and column come from the end and depth fields of the same node whose text starts the
    // message.
    retval += "\" at line " + currentToken.parent.end + ", column " + currentToken.parent.depth;
    retval += "." + lineSeparator;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + lineSeparator + "    ";
    } else {
      retval += "Was expecting one of:" + lineSeparator + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * followng this token will (therefore) be the first error token.
   */
  public Node currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the generated
   * parser within which the parse error occurred.
   */
  public String[] tokenImage;

  /**
   * When false, getMessage() returns the plain exception message.
   */
  protected boolean specialConstructor;

   /**
   * The end of line string for this machine.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");

  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String escapeString(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i)) {
        // NUL characters are dropped from the output without any escape.
        case 0:
          break;
        case '\b':
          retval.append("\\b");
          break;
        case '\t':
          retval.append("\\t");
          break;
        case '\n':
          retval.append("\\n");
          break;
        case '\f':
          retval.append("\\f");
          break;
        case '\r':
          retval.append("\\r");
          break;
        case '\"':
          retval.append("\\\"");
          break;
        case '\'':
          retval.append("\\\'");
          break;
        case '\\':
          retval.append("\\\\");
          break;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
      }
    }
    return retval.toString();
  }

}
