package archive;

import java.util.Collection;
import java.util.Vector;

public class UrlCodec
{
	public static String decode(String text)
	{
		PooledStringBuilder sb = BufferPool2.obtain();
		try
		{
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				switch (c)
				{
					case '+':
					{
						c = ' ';
						break;
					}
					case '%':
					{
						// The two hex digits after '%' form one char, so "%41" gives 'A'; i then
						// skips past those digits.
						c = (char)Integer.parseInt(text.substring(i + 1, i + 3), 16);
						i += 2;
						break;
					}
				}
				sb.appendChar(c);
			}
			// An empty result gives null, not an empty string.
			return sb.length() == 0 ? null : sb.toString();
		}
		finally
		{
			// The buffer goes back to the pool even when decoding throws.
			BufferPool2.release(sb);
		}
	}
	
	/**
	 * Splits an encoded text string into a collection of NameValuePairs
	 */
	public static Collection split(String text, char delim)
	{
		if (text == null)
		{
			return null;
		}
		Collection c = new Vector();
		PairTokenizer pt = new PairTokenizer(text, delim);
		while (pt.hasNext())
		{
			c.add(pt.next());
		}
		return c;
	}
	

}
