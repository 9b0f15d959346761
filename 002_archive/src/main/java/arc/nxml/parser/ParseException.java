/*
 * Builds a readable parse error from the token that was found and the token sequences that were
 * expected. When specialConstructor is false, getMessage returns the plain exception message.
 * Otherwise it prints the found tokens and their position, then lists each expected sequence by
 * its token images.
 */
package arc.nxml.parser;

import archive.TreeNode;

public class ParseException
  extends Exception
{
  protected boolean specialConstructor;
  public TreeNode currentToken;
  public int[][] expectedTokenSequences;
  public String[] tokenImage;
  
  public ParseException()
  {
    this.specialConstructor = false;
  }
  
  @Override
  public String getMessage()
  {
    if (!this.specialConstructor) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    // maxSize ends as the length of the longest expected sequence and caps how many found tokens
    // are printed. A sequence whose last token index is not 0 gets a trailing ellipsis.
    int maxSize = 0;
    for (int i = 0; i < this.expectedTokenSequences.length; i++) {
      if (maxSize < this.expectedTokenSequences[i].length) {
        maxSize = this.expectedTokenSequences[i].length;
      }
      for (int j = 0; j < this.expectedTokenSequences[i].length; j++) {
        expected.append(this.tokenImage[this.expectedTokenSequences[i][j]]).append(" ");
      }
      if (this.expectedTokenSequences[i][this.expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(this.lineSeparator).append("    ");
    }
    String retval = "Encountered \"";
    // Found tokens start at currentToken's parent and follow parent links. A node of depth 0
    // prints tokenImage[0] and ends the list early.
    TreeNode tok = this.currentToken.parent;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) {
        retval = retval + " ";
      }
      if (tok.depth == 0) {
        retval = retval + this.tokenImage[0];
        break;
      }
      retval = retval + escapeString(tok.label);
      tok = tok.parent;
    }
    // Line and column are read from the parent node's index and flags fields.
    retval = retval + "\" at line " + this.currentToken.parent.index + ", column " + this.currentToken.parent.flags;
    retval = retval + "." + this.lineSeparator;
    if (this.expectedTokenSequences.length == 1) {
      retval = retval + "Was expecting:" + this.lineSeparator + "    ";
    } else {
      retval = retval + "Was expecting one of:" + this.lineSeparator + "    ";
    }
    return retval + expected.toString();
  }
  
  /**
   * Field initializers run before any constructor body, so this is set whenever getMessage runs;
   * it defaults to a newline if the property is missing.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");
  
  /**
   * Drops NUL and gives control characters and quotes backslash escapes. Any other character
   * outside space to tilde becomes four hex digits after a backslash-u: 0xE9 yields the text
   * 0000e9, which is trimmed to 00e9.
   */
  protected String escapeString(String s)
  {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      switch (s.charAt(i))
      {
      case '\000': 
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
      case '"': 
        retval.append("\\\"");
        break;
      case '\'': 
        retval.append("\\'");
        break;
      case '\\': 
        retval.append("\\\\");
        break;
      default: 
        char ch;
        if (((ch = s.charAt(i)) < ' ') || (ch > '~'))
        {
          String s1 = "0000" + Integer.toString(ch, 16);
          retval.append("\\u" + s1.substring(s1.length() - 4, s1.length()));
        }
        else
        {
          retval.append(ch);
        }
        break;
      }
    }
    return retval.toString();
  }
}
