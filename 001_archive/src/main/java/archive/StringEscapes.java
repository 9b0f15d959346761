package archive;

import java.text.StringCharacterIterator;
import java.util.List;

public class StringEscapes {
    /**
     * Puts a backslash before every single quote, so it's becomes it\'s.
     */
    public static String escape(String text) {
        return escapeWith(text, "\\", '\'');
    }

    // Inserts the escape string before every occurrence of the given character.
    public static String escapeWith(String text, String escape, char replace) {
        if (text == null) {
            return null;
        }
        // The builder is borrowed from BufferPool2 and handed back in the finally block after the
        // result string has been taken.
        PooledStringBuilder sb = BufferPool2.obtainWithCapacity(text.length());
        try {
            int next = -1;
            int from;
            // from marks where the uncopied text starts. Each match copies the text up to the
            // match and then the escape, and the matched char begins the next chunk. Example:
            // "a'b" appends "a" and "\", then the tail "'b", giving "a\'b".
            for (from = 0; from >= 0; from = next) {
                next = text.indexOf(replace, next + 1);
                if (next == -1) {
                    break;
                }
                sb.appendString(text.substring(from, next));
                sb.appendString(escape);
            }
            sb.appendString(text.substring(from));
            String str = sb.toString();
            return str;
        } finally {
            BufferPool2.release(sb);
        }
    }

    public static boolean equalsNullSafe(String a, String b) {
        if (a == null) {
            if (b == null) {
                return true;
            }
            return false;
        } else if (b == null) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    /**
     * doublequote is the character that stands for itself when it follows a backslash, in addition
     * to the listed escapes. text must not be null.
     */
    public static String unescape(String text, char doublequote) {
        StringBuffer buffer = new StringBuffer(text.length());
        StringCharacterIterator it = new StringCharacterIterator(text);
        char ch = it.current();
        while (ch != '\uffff') {
            switch (ch) {
                case '\\':
                    buffer.append(readEscape(it, doublequote));
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
            ch = it.next();
        }
        return buffer.toString();
    }

    private static char readEscape(StringCharacterIterator it, char doublequote) {
        // Moves past the backslash. Each branch leaves the iterator on the last char of the
        // escape, so the next() call in unescape moves past it.
        char ch = it.next();
        if (ch == '\uffff') {
            try {
                throw new Exception("Invalid string literal - unexpected end of escape.");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        } else if (ch == doublequote) {
            return doublequote;
        } else {
            switch (ch) {
                // A leading 0 to 3 allows up to three octal digits, for example "\101" gives octal
                // 101 = 65. A leading 4 to 9 allows up to two.
                case '0':
                case '1':
                case '2':
                case '3':
                    return readOctalEscape(it, 3);
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    return readOctalEscape(it, 2);
                case '\\':
                    return '\\';
                case 'b':
                    return '\b';
                case 'f':
                    return '\f';
                case 'n':
                    return '\n';
                case 'r':
                    return '\r';
                case 't':
                    return '\t';
                case 'u':
                    return readUnicodeEscape(it);
                default:
                    try {
                        throw new Exception("Invalid string literal - invalid escape sequence");
                    } catch (Throwable t2) {
                        throw sneakyThrow(t2);
                    }
            }
        }
    }

    private static char readUnicodeEscape(StringCharacterIterator it) {
        StringBuffer sb = new StringBuffer(4);
        while (sb.length() != 4) {
            char ch = it.next();
            if (ch == '\uffff') {
                break;
            }
            sb.append(ch);
        }
        return (char) Integer.parseInt(sb.toString(), 16);
    }

    /**
     * Starts with the current digit and collects more octal digits until there are digits of them.
     * A non-octal char is stepped back over so that unescape reads it next. Example: "\12x" gives
     * octal 12 = 10, and the 'x' is kept.
     */
    private static char readOctalEscape(StringCharacterIterator it, int digits) {
        StringBuffer sb = new StringBuffer(digits);
        sb.append(it.current());
        while (sb.length() != digits) {
            char ch = it.next();
            if (ch == '\uffff') {
                break;
            }
            if (ch < '0' || ch > '7') {
                it.previous();
                break;
            }
            sb.append(ch);
        }
        return (char) Integer.parseInt(sb.toString(), 8);
    }

    /**
     * A null list gives "[]". Elements are joined by commas without spaces, and nulls are shown as
     * "null".
     */
    public static String listToString(List list) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        if (list != null) {
            boolean first = true;
            for (Object o : list) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(",");
                }
                buffer.append(String.valueOf(o));
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * text must not be null. Each occurrence is counted, for example countChar("a,b,c", ',') is 2.
     */
    public static int countChar(String text, char ch) {
        int count = 0;
        int pos = text.indexOf(ch);
        if (pos == -1) {
            return 0;
        }
        while (pos >= 0) {
            count++;
            pos = text.indexOf(ch, pos + 1);
        }
        return count;
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked exception passes out
     * without a throws clause. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
