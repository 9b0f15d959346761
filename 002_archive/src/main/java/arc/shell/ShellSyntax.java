package arc.shell;

import archive.CommandSpec;
import archive.PooledStringBuilder;
import archive.QuotableString;
import archive.StringBufferPool;
import archive.XmlAttribute;
import archive.XmlElement;
import arc.utils.Parser;
import arc.utils.Parser.ExMissingClosingQuote;
import arc.utils.Parser.ExMissingLeadingQuote;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Parses a user input into a list of command specifications.
 *
 * Syntax rules for the user input string:
 *
 * - Element names start with a ':', for example ":element1".
 * - Unquoted text following an element name is added to the
 *   directory of the element; a quoted value is taken as the
 *   directory and ends the element.
 * - A value starting with '-' that is not a negative number names a
 *   qualifier; the following value is the value of the qualifier.
 * - '<' starts a list of invoked elements which is closed by '>'.
 */
public class ShellSyntax {

  /**
   * Parse the user input and create a list of command specifications using
   * the result of the user input.
   *
   * @param userInput the string specified by the user as input.
   * @return a list of command specifications that represents the user input.
   * @throws ShellSyntax.ExSyntax if an invalid shell output was specified.
   * @throws IOException if an I/O error occurred.
   */
  public static Vector parse(String userInput)
  throws ShellSyntax.ExSyntax, IOException {
    // A single item is never quoted by the joining rule, so the input is parsed exactly as typed.
    return parse(new String[] { userInput }, 0);
  }


  /**
   * Parse as user input the group of strings contained in the
   * <code>lines</code> array starting from the item with the index
   * <code>from</code>. The items are joined by a space; when there is
   * more than one item, an item containing a space is quoted.
   *
   * @param lines the array of strings to read from.
   * @param from index of the first item to read.
   * @return a list of command specifications that represents the user input,
   * or <code>null</code> if there is no item to read.
   * @throws ShellSyntax.ExSyntax if an invalid shell output was specified.
   * @throws IOException if an I/O error occurred.
   */
  public static Vector parse(String[] lines, int from)
  throws ShellSyntax.ExSyntax, IOException {

    // A start index at or past the end gives null rather than an empty list.
    if (lines == null || lines.length <= from)
      return null;  // no command to execute

    // join the lines by a space
    PooledStringBuilder buffer = StringBufferPool.acquire();
    String saveCommand;
    try {
      for (int i = from; i < lines.length; i++) {
        // create one string
        if (lines[i] == null) continue;
        if (i > from) buffer.append(' ');
        boolean quoted = false;
        // Quoting only applies when several items are joined, so a multi-word item stays one
        // field; for example {":cd", "my files"} becomes `:cd "my files"`. An item that already
        // starts with a quote is left as is.
        if (lines.length > 1 && lines[i].indexOf(' ')!= -1 &&
            !lines[i].startsWith("\"")) {
          buffer.append('"');
          quoted = true;
        }
        buffer.append(lines[i]);
        if (quoted) buffer.append('\"');
      }
      // The text is copied out before the buffer goes back to the pool in the finally block.
      saveCommand = buffer.toString();
    }
    finally {
      StringBufferPool.release(buffer);
    }

    // Top level call: a '>' here is a syntax error.
    return parseElements(saveCommand,
      new Parser(new StringReader(saveCommand)), false);
  }


  /**
   * Convert a collection of command specifications to an xml element
   * named "result".
   *
   * @param commands the <code>CommandSpec</code> objects to convert.
   * @return the result element or <code>null</code> if
   * <code>commands</code> is <code>null</code>.
   * @see CommandSpec
   */
  public static XmlElement toResult(Collection commands) {

    // An empty collection still gives an empty "result" element.
    if (commands == null) return null;

    XmlElement doc = new XmlElement("result");
    addElements(doc, commands);

    return doc;
  }


  /**
   * Only the first two characters are checked: "-5" and "-1abc" count as numbers, while "-" and
   * "-x" do not.
   */
  private static boolean isNegativeNumber(String text) {
    if (text == null || text.length() < 2) return false;
    if (text.charAt(0) != '-') return false;  // number must start with '-'
    if (!Character.isDigit(text.charAt(1))) return false;  // second character must be a digit
    return true;
  }

  
  /**
   * Reads elements until input ends or, when readingInvoked is true, until '>'. It calls itself
   * for each '<' list, and a later '<' in the same element replaces the earlier list. nextValue
   * carries an element name that the inner loop read ahead into the next outer pass.
   */
  private static Vector parseElements(String saveCommand,
    Parser parser, boolean readingInvoked) throws ShellSyntax.ExSyntax,
    IOException {

    Vector results = new Vector();

    boolean finished = false;

    int recentCommandPosition = 0;

    String directory = null;
    Vector attributes = null;
    Vector invoked = null;

    String nextValue = null;

    while (!finished) {

      // A non-null nextValue is a ':name' that was already read, so no new value is read.
      if (nextValue == null) {
        // remember the position for error messages
        recentCommandPosition = parser.getPosition();

        // read the next value
        QuotableString qNext;
        try {
          qNext = parser.readField();
        }
        catch (Parser.ExMissingLeadingQuote ex) {
          throw new ShellSyntax.ExSyntax(saveCommand,
            recentCommandPosition,
            ex.getMessage());
        }
        catch (Parser.ExMissingClosingQuote ex) {
          throw new ShellSyntax.ExSyntax(saveCommand,
            recentCommandPosition,
            ex.getMessage());
        }
        if (qNext == null) {
          return results;
        }
        nextValue = qNext.getText();
      }

      // process the next value

      if (nextValue.equals(">")) {
        // end of element found
        if (!readingInvoked) {
          throw new ShellSyntax.ExSyntax(saveCommand,
            recentCommandPosition,
            "unexpected end of element '>'");
        }
        else {
          // Leaves the invoked list with the elements collected so far.
          break;
        }
      }

      // each element should start with a colon
      if (nextValue.charAt(0) != ':') {
        // invalid element name - must start with a colon
        throw new ShellSyntax.ExSyntax(saveCommand,
          recentCommandPosition,
          "expected element name in the form " +
          "':name'. Found '"+nextValue+"'");
      }

      // set the element name
      String name = nextValue.substring(1);

      QuotableString qValue = null;
      // loop for directory text, qualifiers and invoked commands
      while (true) {

        try {
          // remember the position for error messages
          recentCommandPosition = parser.getPosition();
          // read the next value.
          // the next value will be null if there are no more values.
          qValue = parser.readField();
        }
        catch (Parser.ExMissingLeadingQuote ex) {
          throw new ShellSyntax.ExSyntax(saveCommand,
            recentCommandPosition,
            ex.getMessage());
        }
        catch (Parser.ExMissingClosingQuote ex) {
          throw new ShellSyntax.ExSyntax(saveCommand,
            recentCommandPosition,
            ex.getMessage());
        }

        // Within '<' ... '>' the input may not end before the '>'. At top level the element is
        // still added below.
        if (qValue == null) {
          // no more values to read
          if (readingInvoked) {
            throw new ShellSyntax.ExSyntax(saveCommand,
              recentCommandPosition,
              "missing closing '>'");
          }
          finished = true;
          break;
        }

        String nextText = qValue.getText();
        nextValue = nextText;

        // A quoted value replaces any directory words gathered so far. nextValue is cleared so the
        // outer loop reads a fresh element name.
        if (qValue.isQuoted()) {
          // a quoted value is taken as the directory and ends the element
          directory = nextText;
          nextValue = null;
          break;
        }

        boolean addToDirectory = false;

        if (nextText.charAt(0) == '-') {
          if (isNegativeNumber(nextText)) {
            addToDirectory = true;
          }
          else {
            // an attribute name - read the following as a value
            String attribName = nextText.substring(1);
            if (attributes == null) {
              attributes = new Vector();
            }
            // Names and values are stored alternately. addElements reads them in pairs at i and
            // i+1.
            attributes.add(attribName);
            // read the next value as the attribute value
            int attributeValueLocation = parser.getPosition();
            try {
              qValue = parser.readField();
            }
            catch (Parser.ExMissingLeadingQuote ex) {
              throw new ShellSyntax.ExSyntax(saveCommand,
                attributeValueLocation,
                "missing leading quote");
            }
            catch (Parser.ExMissingClosingQuote ex) {
              throw new ShellSyntax.ExSyntax(saveCommand,
                attributeValueLocation,
                "missing closing quote");
            }

            if (qValue == null) {
              // the attribute value is missing
              throw new ShellSyntax.ExSyntax(saveCommand,
                attributeValueLocation,
                "missing value for qualifier");
            }

            // validate the next value to make sure it is valid
            String attributeValue = qValue.getText();
            // An unquoted value starting with ':' or '-' is treated as missing, so a value such as
            // -1 must be quoted.
            if (!qValue.isQuoted() &&
                (attributeValue.charAt(0) == ':' ||
                attributeValue.charAt(0) == '-')) {
              throw new ShellSyntax.ExSyntax(saveCommand,
                attributeValueLocation,
                "missing value for qualifier");
            }

            // add the attribute value
            attributes.add(attributeValue);
          }
        }

        else if (nextText.equals("\\\\<")) {
          // take the escaped bracket as plain directory text
          nextText = "<";
          addToDirectory = true;
        }

        else if (nextText.equals("\\\\>")) {
          // take the escaped bracket as plain directory text
          nextText = ">";
          addToDirectory = true;
        }

        else if (nextText.equals(":")) {
          // take a lone colon as plain directory text
          nextText = ":";
          // A bare ':' is directory text, not an empty element name.
          addToDirectory = true;
        }

        else if ((nextText.charAt(0) == ':')) {
          // a new element - keep the value as it belongs to
          // the next element
          break;
        }
        else if ((nextText.equals("<"))) {
          // read the invoked elements up to the closing '>'
          invoked = parseElements(saveCommand, parser, true);
        }
        else if ((nextText.equals(">"))) {
          // Ends both loops. The element is still added, and the enclosing '<' list is complete.
          if (readingInvoked) {
            finished = true;
            break;
          }
          else {
            throw new ShellSyntax.ExSyntax(saveCommand,
              recentCommandPosition,
              "unexpected end of element '>'");
          }
        }
        else {
          // add this value to the string
          addToDirectory = true;
        }

        if (addToDirectory) {
          if (directory == null) {
            directory = nextText;
          }
          else {
            // Words are joined by one space: `:cd a  b` gives "a b".
            directory += " " + nextText;
          }
        }
      }

      // turn the list of attributes into a string array
      String[] attribs = null;
      // attribs stays null when the element has no qualifiers.
      if (attributes != null) {
        attribs = new String[attributes.size()];
        attributes.copyInto(attribs);
      }
      // create the command object and add it to the results
      results.add(new CommandSpec(name, attribs,
                                  directory, invoked));

      // set up for the next command
      directory = null;
      // Resets the state so nothing carries over into the next element.
      attributes = null;
      invoked = null;
    }
    return results;
  }

  /**
   * Each command becomes a child element. Qualifiers are added as name/value attribute pairs, and
   * the commands from getVariables() are nested under it recursively.
   */
  private static void addElements(XmlElement parent,
      Collection commands)
  {
    if (commands == null) return;
    Iterator commandIterator = commands.iterator();
    while (commandIterator.hasNext()) {
      CommandSpec command =
        (CommandSpec)commandIterator.next();
      String commandName = command.getCommand();
      XmlElement element =
          new XmlElement(commandName, command.getDirectory());

      // insert the attributes
      String[] attribs = command.getArguments();
      if (attribs != null) {
        for (int i = 0; i < attribs.length; i+=2) {
          element.addAttribute(new XmlAttribute(attribs[i], attribs[i+1]));
        }
      }

      // nest any invoked commands into this one
      parent.addChild(element);
      addElements(element, command.getVariables());
    }
  }

  /**
   * Signals an invalid user input, with the input and the position where the error was found.
   */
  public static class ExSyntax extends Exception {
    public ExSyntax(String command, int position, String message) {
      super(message + " at position " + position + " in '" + command + "'");
    }
  }

}
