package archive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
						// A '%' without two following characters is kept as it is.
						if (i + 2 >= text.length())
						{
							break;
						}
						// Each '%' with two hex digits forms one byte, so "%41" gives 'A'; a run of
						// such bytes is read as UTF-8, and i then skips past those digits.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						while (i + 2 < text.length() && text.charAt(i) == '%')
						{
							bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
							i += 3;
						}
						i--;
						String decoded = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
						for (int k = 0; k < decoded.length(); k++)
						{
							sb.appendChar(decoded.charAt(k));
						}
						continue;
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
