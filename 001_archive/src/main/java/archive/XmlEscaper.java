package archive;

import java.io.IOException;

/**
 * Converts a String into Xml escaped text.
 */
public class XmlEscaper {
	
	/**
	 * Escape Unicode chars as &#..., ;
	 */
	public static void escape(String value, StringSink sink) throws IOException { 
		if (value == null) { return; }

		int index = findEscapeIndex(value, 0);

		if (index == -1) {
			sink.write(value);
			return; 
		}

		int lastIndex = 0;

		while (index != -1) {
			if (index != lastIndex) {
				sink.write(value.substring(lastIndex, index));
			}

			// look for escape
			char ch = value.charAt(index);
			switch (ch) {
				case '\u000B' :
				case '\u000C' : 
					break;

				case '"'      : sink.write("&#34;");    break; 
				case '&'      : sink.write("&#38;");    break;
				case '<'      : sink.write("&lt;");     break; 
				case '>'      : sink.write("&gt;");     break;

				default : {
					if (Character.isHighSurrogate(ch) && index + 1 < value.length() &&
					    Character.isLowSurrogate(value.charAt(index + 1))) {
						sink.write("&#" + value.codePointAt(index) + ";");
						index++;
					} else if (ch > '\u0008' && 
					   !(ch >= '\u000E' && ch <= '\u001F') && 
					   Character.isDefined(ch) &&
					   !(ch >= '\uD800' && ch <= '\uDFFF')) {
						sink.write(String.valueOf(ch));
					};
				}
			}

			lastIndex = index + 1;
			
			// advance
			index = findEscapeIndex(value, index + 1);
		}

		if (lastIndex < value.length()) {  
			sink.write(value.substring(lastIndex));
		}
	}
	
	private static int findEscapeIndex(String value, int startIdx) {
		int size = value.length();
		for (int i = startIdx; i < size; i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\u0000' :
				case '\u0001' :
				case '\u0002' :
				case '\u0003' :
				case '\u0004' :
				case '\u0005' :
				case '\u0006' :
				case '\u0007' :
				case '\u0008' :
				case '\u000B' :
				case '\u000C' : 
				case '"'      :
				case '&'      : 
				case '<'      : 
				case '>'      : {
					return i;
				}
				default : {
					if (ch >= '\u000E' && ch <= '\u001F') { return i; }
					if (!Character.isDefined(ch))         { return i; }
					if (ch >= '\uD800' && ch <= '\uDFFF') { return i; }
				}
			}
		}
		return -1;
	}
}
