package archive;

/* Utility to replace XML/HTML/SGML mark-up control characters with their
   corresponding entity references.
*/
public class XmlEscaper {
    /* Writes the string to the target with all XML mark-up characters
       replaced by their corresponding entity references.  A valid
       surrogate pair is written as one numeric character reference.
       Disallowed control characters, undefined characters and unpaired
       surrogates are dropped.  If <tt>input</tt> is null, nothing is
       written.

       @param input  The string that may contain characters that should
                     be represented as XML entity references.
       @param target The sink that receives the escaped text.
     */
    public static void escapeTo (String input, TextSink target) {
        if (input == null)
            return;

        int start = 0;
        int pos = findSpecialChar(input, start);

        // Fast path: when no character needs escaping, the input is written whole without copying
        // substrings.
        if (pos == -1) {
            target.write(input);
            return;
        }

        while (true) {
            if (pos != start)
                target.write(input.substring(start, pos));

            char aChar = input.charAt(pos);
            switch (aChar) {
            case '<':  target.write("&lt;"); break;
            case '>':  target.write("&gt;"); break;
            // Quotes and ampersands are written as numeric references, which also suits HTML and
            // SGML.
            case '"':  target.write("&#34;"); break;
            case '&':  target.write("&#38;"); break;
            // Vertical tab and form feed are dropped, while tab, newline and carriage return pass
            // through unchanged.
            case 11: case 12: break;
                
            default:
                // Leave out control characters, but allow anything
                // else.
            
                if (aChar <= 8 || (aChar >= 14 && aChar <= 31))
                    break;  // drop it
                if (Character.isDefined(aChar) == false)
                    break;  // drop it
                // A high surrogate followed by a low one is written as a single numeric
                // reference to the supplementary character; unpaired halves are dropped.
                if (Character.isHighSurrogate(aChar) && pos + 1 < input.length() &&
                    Character.isLowSurrogate(input.charAt(pos + 1))) {
                    target.write("&#" + input.codePointAt(pos) + ";");
                    pos++;
                    break;
                }
                if (aChar >= 0xd800 && aChar <= 0xdfff)
                    break;  // drop it
                target.write(String.valueOf(aChar));
            }
            
            start = pos + 1;
            pos = findSpecialChar(input, start);
            if (pos == -1) {
                if (start < input.length())
                    target.write(input.substring(start));
                break;
            }
        }
    }

    /**
     * This test must stay in step with the switch in escapeTo; any character it flags but the
     * switch does not handle is copied as is.
     */
    private static int findSpecialChar (String s, int start) {
        int pos = start;
        int n = s.length();

        while (pos < n) {
            char aChar = s.charAt(pos);
            if (aChar <= 8 ||
                aChar == 11 || aChar == 12 ||
                aChar == '&' || aChar == '"' ||
                aChar == '<' || aChar == '>'  ||
                (aChar >= 14 && aChar <= 31) ||
                Character.isDefined(aChar) == false ||
                (aChar >= 0xd800 && aChar <= 0xdfff))
            {
                return pos;
            }
            else
                pos++;
        }
        return -1;
    }

}
