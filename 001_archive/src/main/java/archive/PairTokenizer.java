package archive;

/**
 * Splits delimited text into name/value pairs.
 */
class PairTokenizer
{
	private String text;

	private char delim;

	private int pos;

	public PairTokenizer(String text, char delim)
	{
		this.text = text;
		this.delim = delim;
		this.pos = 0;
	}

	public boolean hasNext()
	{
		return pos < text.length() ? true : false;
	}

	/**
	 * The name is the text before the first '=' or delimiter. The value stays null when no '=' is
	 * seen, so "a;b=1" yields (a, null) and then (b, "1").
	 */
	public NameValuePair next()
	{
		if (!this.hasNext())
		{
			return null;
		}
		String name = null;
		String value = null;
		boolean equalSeen = false;
		boolean delimiterSeen = false;
		int startPos = pos;
		while (pos < text.length())
		{
			char c = text.charAt(pos++);
			if (c == '=')
			{
				equalSeen = true;
				break;
			}
			if (c == delim)
			{
				delimiterSeen = true;
				break;
			}
		}
		if (equalSeen)
		{
			if (pos <= text.length())
			{
				name = text.substring(startPos, pos - 1).trim();
			}
			startPos = pos;
			boolean inQuotes = false;
			if (pos < text.length())
			{
				// Cleared after the first value character
				boolean firstChar = true;
				boolean closedQuote = false;
				while (pos < text.length())
				{
					char c = text.charAt(pos++);
					if (c == '\"')
					{
						// Only a quote as the first value char opens quoting. Delimiters inside
						// quotes are kept, and the next quote ends the value.
						if (firstChar)
						{
							inQuotes = true;
							// Excludes the opening quote from the value.
							startPos++;
							firstChar = false;
						}
						else if (inQuotes)
						{
							closedQuote = true;
							break;
						}
					}
					else if (c == delim)
					{
						if (!inQuotes)
						{
							break;
						}
					}
					firstChar = false;
				}
				// Drops the delimiter or closing quote that ended the scan; otherwise, at the end
				// of the text, everything up to the end is taken.
				int endPos = pos < text.length() || closedQuote ? pos - 1 : pos;
				value = UrlCodec.decode(text.substring(startPos, endPos));
				if (closedQuote)
				{
					// Moves past the delimiter that follows the closing quote.
					int next = text.indexOf(delim, pos);
					pos = next < 0 ? text.length() : next + 1;
				}
			}
		}
		else
		{
			if (delimiterSeen)
			{
				name = text.substring(startPos, pos - 1).trim();
			}
			else
			{
				name = text.substring(startPos, pos).trim();
			}
		}
		return new NameValuePair(name, value);
	}
}
