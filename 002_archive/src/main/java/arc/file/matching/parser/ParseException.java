/*
 * Reports a failure in the file-matching parser, either as a plain message or as the offending
 * token plus the token sequences the parser could have accepted. The three-argument constructor
 * sets specialConstructor. That makes getMessage build its text from the stored tokens, and escape
 * turns each echoed token image into printable text.
 */
package arc.file.matching.parser;

import archive.Token;

public class ParseException extends Exception {

  /**
   * True only after the three-argument constructor; otherwise getMessage returns the plain
   * message.
   */
  protected boolean specialConstructor;

  public Token currentToken;
  public int[][] expectedTokenSequences;
  public String[] tokenImage;

  /**
   * Each number in expectedTokenSequencesValue indexes tokenImageValue, and getMessage reads
   * currentTokenValue.next as the token that failed.
   */
  public ParseException(Token currentTokenValue, int[][] expectedTokenSequencesValue, String[] tokenImageValue) {
    super("");
    this.specialConstructor = true;
    this.currentToken = currentTokenValue;
    this.expectedTokenSequences = expectedTokenSequencesValue;
    this.tokenImage = tokenImageValue;
  }

  public ParseException() {
    super();
    this.specialConstructor = false;
  }

  public ParseException(String message) {
    super(message);
    this.specialConstructor = false;
  }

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
      // A sequence whose last kind is not 0 gets "..." after it, so {{3,4}} prints the images of
      // kinds 3 and 4, then "...", and maxSize becomes 2.
      if (this.expectedTokenSequences[i][(this.expectedTokenSequences[i].length - 1)] != 0) {
        expected.append("...");
      }
      expected.append(this.lineSeparator).append("    ");
    }
    String retval = "Encountered \"";
    Token tok = this.currentToken.next;
    // Echoes at most maxSize tokens after currentToken; a kind 0 token prints tokenImage[0] and
    // stops the echo.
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

  /**
   * Field initialisers run before any constructor body, so this is set whenever getMessage runs.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");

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
