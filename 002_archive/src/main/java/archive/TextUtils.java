package archive;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.List;

public class TextUtils {

	public static String escapeSingleQuotes(String text) {
		return escapeWith(text, "\\", '\'');
	}

	/**
	 * Inserts escape before every occurrence of quotedChar, for example "it's" becomes "it\'s".
	 */
	public static String escapeWith(String text, String escape, char quotedChar) {
		if (text == null)
			return null;

		int start, end;

		PooledStringBuilder sb = StringBufferPool.acquire(text.length());

		try {
			// Each pass copies text up to the next quote, then the escape; the quote itself starts
			// the next chunk.
			for (start = 0, end = -1; start >= 0; start = end) {
				end = text.indexOf(quotedChar, end + 1);

				if (end == -1)
					break;

				sb.append(text.substring(start, end));
				sb.append(escape);
			}

			sb.append(text.substring(start));
			return sb.toString();
		} finally {
			// The builder is always returned to the pool, even if building the string throws.
			StringBufferPool.release(sb);
		}
	}

	public static boolean equalsNullSafe(String a, String b) {
		if (a == null)
			if (b == null)
				return true;
			else
				return false;

		else if (b == null)
			return false;

		return a.equals(b);
	}

	/**
	 * Reverses Java-style escapes. The quote character after a backslash stands for itself.
	 */
	public static String unescape(String text, char quoteChar) {
		StringBuffer sb = new StringBuffer(text.length());

		StringCharacterIterator input = new StringCharacterIterator(text);
		char c = input.current();
		while (c != CharacterIterator.DONE) {
			switch (c) {
			case '\\':
				sb.append(readEscape(input, quoteChar));
				break;
			default:
				sb.append(c);
			}

			c = input.next();
		}

		return sb.toString();
	}

	private static char readEscape(StringCharacterIterator input, char quoteChar) {
		char c;

		c = input.next();

		if (c == CharacterIterator.DONE)
			throw sneakyThrow(new Exception("Invalid string literal - unexpected end of escape."));

		if (c == quoteChar)
			return quoteChar;

		switch (c) {
		// A leading digit of 0 to 3 allows three octal digits, and a higher digit allows two, so
		// the value stays within 0 to 255. The digits 8 and 9 then fail to parse as octal.
		case '0':
		case '1':
		case '2':
		case '3':
			return readOctalEscape(input, 3);

		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return readOctalEscape(input, 2);

		case 'u':
			return readUnicodeEscape(input);

		case 't':
			return '\t';

		case 'b':
			return '\b';

		case 'n':
			return '\n';

		case 'r':
			return '\r';

		case 'f':
			return '\f';

		case '\\':
			return '\\';

		default:
			throw sneakyThrow(new Exception("Invalid string literal - invalid escape sequence"));
		}
	}

	// leaves the iterator on the last character of the escape
	private static char readUnicodeEscape(StringCharacterIterator input) {
		StringBuffer hex = new StringBuffer(4);

		// Stops early at the end of the input, so a short escape hands fewer than four digits to
		// parseInt, which throws NumberFormatException on them.
		while (hex.length() != 4) {
			char c = input.next();
			if (c == CharacterIterator.DONE)
				break;
			hex.append(c);
		}

		return (char) Integer.parseInt(hex.toString(), 16);
	}

	// leaves the iterator on the last character of the escape
	private static char readOctalEscape(StringCharacterIterator input, int length) {
		StringBuffer octal = new StringBuffer(length);
		// The first digit is the current character, already consumed by readEscape.
		octal.append(input.current());

		while (octal.length() != length) {
			char c = input.next();
			if (c < '0' || c > '7') {
				input.previous();
				break;
			}
			octal.append(c);
		}

		return (char) Integer.parseInt(octal.toString(), 8);
	}

	/**
	 * Renders as "[a,b]"; a null list gives "[]", and null elements print as "null".
	 */
	public static String listToString(List vars) {
		boolean first = true;
		StringBuffer res = new StringBuffer();

		res.append("["); // nls

		if (vars != null) {
			for (Iterator iter = vars.iterator(); iter.hasNext();) {
				if (first)
					first = false;
				else
					res.append(","); // nls

				res.append(String.valueOf(iter.next()));
			}
		}

		res.append("]"); // nls

		return res.toString();
	}

	/**
	 * Joins the elements of the iterator with the separator.
	 * 
	 * @param input
	 * @param separator
	 * @return the joined text, or null if there are no elements
	 */
	public static String join(Iterator input, String separator) {
		return join(input, separator, false);
	}
	
	/**
	 * Joins the elements of the iterator with the separator.
	 * If nullsLast is set, null elements after the first are
	 * skipped together with their separator.
	 * 
	 * @param input
	 * @param separator
	 * @param nullsLast
	 * @return the joined text, or null if there are no elements
	 */
	public static String join(Iterator input, String separator, boolean nullsLast) {
		if (input == null)
			return null;
		
		if (!input.hasNext())
			return null;
		
		// a single element is returned on its own
		Object first = input.next();
		if (!input.hasNext())
			return first.toString();
		
		StringBuffer out = new StringBuffer(256);
		// A null first element contributes nothing, but its separator is still written when
		// nullsLast is false.
		if (first != null) {
			out.append(first);
		}
		
		while (input.hasNext()) {
			if (nullsLast) {
				Object segment = input.next();
				if (segment != null) {
					if (separator != null)
						out.append(separator);
					
					out.append(segment);
				}
			} else {
				if (separator != null)
					out.append(separator);
				
				Object segment = input.next();
				if (segment != null)
					out.append(segment);
			}
		}
		
		return out.toString();
	}

	/**
	 * Counts occurrences of target, including adjacent ones.
	 */
	public static int countChar(String text, char target) {
		int position = text.indexOf(target);
		
		if (position == -1)
			return 0;

		int count = 0;
		
		while (position >= 0) {
			count += 1;
			position = text.indexOf(target, position + 1);
		}
		
		return count;
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without a throws clause; the declared
		// return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
