/*
 * Turns shell argument strings into a list of CommandInfo entries, and turns such lists into an
 * XML tree rooted at 'result'. The arguments are joined into one string and read through Parser.
 * Each entry starts with ':name' and is followed by '-qualifier value' pairs, plain or quoted
 * words for its value, and an optional '<' ... '>' block parsed recursively into child entries.
 * toElement maps the entries back, pairing each qualifier array into attributes and recursing into
 * children. Syntax errors raise ExSyntax, which records the input position where the failing read
 * began.
 */
package arc.shell;

import archive.BufferPool2;
import archive.CommandInfo;
import archive.PooledStringBuilder;
import archive.QuotedString;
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

public class ShellSyntax {
    /**
     * Parses the command string and returns the elements
     * list
     *
     * @param input
     * @return
     */
    public static Vector parse(String input)
            throws ShellSyntax.ExSyntax, IOException {
        // Quoting needs more than one argument, so wrapping the input in a one-element array means
        // parseArgs never adds quotes.
        return parseArgs(new String[]{input}, 0);
    }

    /**
     * Parses the args array and returns the list
     * of elements from the args strings.
     *
     * @param args
     * @param startIndex
     * @return
     */
    public static Vector parseArgs(String args[], int startIndex)
            throws ShellSyntax.ExSyntax, IOException {
        Vector retval = null;

        // Returns null, not an empty Vector, when args is null or has nothing from startIndex on.
        if (args != null && args.length > startIndex) {

            String data;
            // The builder is released in finally, so it is released even if appending throws. Its
            // text is copied into data before the release.
            PooledStringBuilder builder = BufferPool2.obtain();

            try {
                for (int i = startIndex; i < args.length; i++) {
                    // Null entries are skipped, but the next entry still gets its separator, so
                    // {null, "b"} joins as " b".
                    if (args[i] == null)
                        continue;

                    if (i > startIndex)
                        builder.appendChar(' ');

                    boolean forceQuote = false;
                    // When there are several arguments, one that contains a space and is not
                    // already quoted is wrapped in quotes so Parser reads it as one field. For
                    // example, {":x", "a b"} joins as ':x "a b"'.
                    if (args.length > 1 &&
                            args[i].indexOf((int) ' ') != (-1) &&
                            !args[i].startsWith("\"")) {
                        forceQuote = true;
                        builder.appendChar('"');
                    }
                    builder.appendString(args[i]);
                    if (forceQuote)
                        builder.appendChar('"');
                }

                data = builder.toString();

            } finally {
                BufferPool2.release(builder);
            }

            Parser parser = new Parser(new StringReader(data));

            // The outermost call is not nested, so a stray '>' is an error and running out of
            // input ends parsing normally.
            retval = parseElements(data, parser, false);
        }

        return retval;
    }


    /**
     * Converts the list of items to xml element
     * structure with name "result"
     *
     * @param items
     */
    public static XmlElement toElement(Collection items) {
        if (items == null) {
            return null;
        }

        XmlElement root = new XmlElement("result");
        addChildren(root, items);
        return root;
    }

    /**
     * Return true if the value is a negative number
     *
     * @param value
     */
    private static boolean isNegativeNumber(String value) {
        // Only a dash followed by a digit counts as a negative number. '-5' qualifies, while '-',
        // '-x' and '-.5' do not.
        if (value == null || value.length() < 2)
            return false;

        if (value.charAt(0) != '-')
            return false;

        if (!Character.isDigit(value.charAt(1)))
            return false;

        return true;
    }


    /**
     * Parses user input from the parser.
     *
     * @param data   data from the parser.
     * @param parser the parser to use.
     * @param nested is this an element that is nested inside another element.
     */
    private static Vector parseElements(String data, Parser parser,
                                        boolean nested)
            throws ShellSyntax.ExSyntax, IOException {

        Vector elements = new Vector();
        Vector args = null;
        String value = null;
        Vector items = null;
        int mark = 0;
        String elementData = null;
        boolean isQuoted = false;
        boolean done = false;
        while (!done) {
            // When elementData is already set, the field loop has consumed the next ':name' word,
            // so that word is reused instead of reading a new one.
            if (elementData == null) {
                mark = parser.getPosition();
                if ((elementData = parser.readDefaultWord()) == null)
                    break;
            }
            // In name position, a '>' closes a nested block. At top level there is no open '<' for
            // it to close.
            if (elementData.equals(">")) {
                if (nested) {
                    done = true;
                    break;
                } else {
                    throw new ShellSyntax.ExSyntax(data, mark, "unexpected end of element '>'");
                }

            }
            // Each entry must begin with ':name', and the colon is stripped, so ':list' gives the
            // name 'list'.
            if (elementData.charAt(0) != ':') {
                throw new ShellSyntax.ExSyntax(data, mark,
                        "expected element name in the form ':name'. Found '" + elementData + "'");
            }
            String name = elementData.substring(1);
            elementData = null;

            // Reads fields until the entry ends at a quoted value, the next ':name', a closing '>'
            // or the end of input.
            while (true) {
                mark = parser.getPosition();
                QuotedString contents = null;
                try {
                    contents = parser.readDefaultField();
                } catch (Parser.ExMissingLeadingQuote ex) {
                    throw new ShellSyntax.ExSyntax(data, mark, ex.getMessage());
                } catch (Parser.ExMissingClosingQuote ex) {
                    throw new ShellSyntax.ExSyntax(data, mark, ex.getMessage());
                }

                // End of input inside a '<' block is an error. At top level it completes the last
                // entry and stops the outer loop.
                if (contents == null) {
                    if (nested) {
                        throw new ShellSyntax.ExSyntax(data, mark, "missing closing '>'");
                    } else {
                        done = true;
                        break;
                    }
                }

                String token = contents.getValue();
                isQuoted = contents.isQuoted();
                // A quoted field ends the entry at once and replaces any value built from plain
                // words. Anything after it must start a new ':name' entry.
                if (isQuoted) {
                    value = token;
                    break;
                } else {
                    boolean append = false;
                    // A dash word that is not a negative number is a qualifier. Its name without
                    // the dash, then the next field, are added to args, so '-size 10' adds "size"
                    // and "10".
                    if (token.charAt(0) == '-' && !isNegativeNumber(token)) {
                        token = token.substring(1);
                        if (args == null) args = new Vector();
                        args.add(token);
                        mark = parser.getPosition();
                        try {
                            contents = parser.readDefaultField();
                        } catch (Parser.ExMissingLeadingQuote ex) {
                            throw new ShellSyntax.ExSyntax(data, mark, "missing leading quote");
                        } catch (Parser.ExMissingClosingQuote ex) {
                            throw new ShellSyntax.ExSyntax(data, mark, "missing closing quote");
                        }

                        if (contents == null) {
                            throw new ShellSyntax.ExSyntax(data, mark, "missing value for qualifier");
                        }

                        token = contents.getValue();
                        isQuoted = contents.isQuoted();
                        // An unquoted value that starts with ':' or '-' counts as a missing value,
                        // so a negative number used as a qualifier value must be quoted.
                        if (!isQuoted &&
                                (token.charAt(0) == ':' ||
                                        token.charAt(0) == '-')
                        ) {
                            throw new ShellSyntax.ExSyntax(data, mark, "missing value for qualifier");
                        }

                        args.add(token);
                    } else if (token.equals("\\\\<")) {
                        token = "<";
                        append = true;
                    } else if (token.equals("\\\\>")) {
                        token = ">";
                        append = true;
                    } else if (token.equals(":")) {
                        token = ":";
                        append = true;
                    } else if (token.charAt(0) == ':') {
                        // the token names the next element
                        elementData = token;
                        break;
                    } else if (token.equals("<")) {
                        items = parseElements(data, parser, true);
                    } else if (token.equals(">")) {
                        if (nested) {
                            done = true;
                            break;
                        } else {
                            throw new ShellSyntax.ExSyntax(data, mark, "unexpected end of element '>'");
                        }
                    } else {
                        append = true;
                    }

                    // Each unquoted word is appended after a single space, so the words 'hello'
                    // and 'world' give the value 'hello world'.
                    if (append) {
                        if (value == null) value = token;
                        else value += " " + token;
                    }
                }
            }

            String[] attributes = null;
            if (args != null) {
                // Qualifiers are copied into a String array in name, value order. attributes stays
                // null when no qualifiers were given.
                attributes = new String[args.size()];
                args.copyInto(attributes);
            }

            elements.add(new CommandInfo(name, attributes, value, items));

            // Per-entry state is reset so the next entry does not inherit this entry's value,
            // qualifiers or children.
            value = null;
            args = null;
            items = null;
        }

        return elements;
    }

    /**
     * recursive function
     *
     * @param parent
     * @param items
     */
    private static void addChildren(XmlElement parent, Collection items) {
        if (items == null) return;
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            CommandInfo parsed = (CommandInfo) iter.next();
            String name = parsed.getName();
            XmlElement element = new XmlElement(name, parsed.getType());

            String[] args = parsed.getArgs();
            if (args != null) {
                // Qualifier arrays are read two at a time, with args[i] as the attribute name and
                // args[i + 1] as its value, matching the order in which parseElements stores them.
                for (int i = 0; i < args.length; i = i + 2) {
                    XmlAttribute attribute =
                            new XmlAttribute(args[i], args[i + 1]);
                    element.addAttribute(attribute);
                }
            }
            parent.addChild(element);
            // Recursing into each entry's items turns nested '<' blocks into nested XML children.
            addChildren(element, parsed.getItems());
        }
    }

    public static class ExSyntax extends Exception {
        private int position;
        private String detail;
        private String input;

        public ExSyntax(String input, int pos, String syntaxMsg) {
            // The message shows the input cut at pos, followed by ' ... '. With input ':a -x' and
            // pos 3 it reads "syntax error in arguments ':a  ... ' :" plus the detail. pos must
            // lie between 0 and the input length, or substring throws.
            super(buildMessage(input, pos, syntaxMsg));
            this.input = input;
            position = pos;
            detail = syntaxMsg;
        }

        public static String truncate(String input, int pos) {
            String parsed = input.substring(0, pos);
            parsed = parsed + " ... ";
            return parsed;
        }

        private static String buildMessage(String i, int p, String m) {
            return "syntax error in arguments '" + truncate(i, p) + "' :" + m;
        }
    }
}
