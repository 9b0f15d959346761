package arc.utils;

import archive.BufferPool2;
import archive.PooledStringBuilder;
import archive.QuotedString;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * Simple 'scanner' utility for reading delimited or quoted tokens from text streams,
 * with customizable delimiter characters, and tracks the current offset for error reporting.
*/
public class Parser
{
////////////////////////////////////////////////////////////////////////
//
// constructor
//
////////////////////////////////////////////////////////////////////////

	/**
	 * Construct a Parser encapsulating the supplied reader.
	 */
	public Parser(Reader reader)
	{
		this.reader = new LineNumberReader(reader);
		position = 0;
		quoteChar = '"';
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Read the next field with no delimiter characters, so an unquoted field runs to the
	 * end of the stream. Returns null at end of stream.
	 */
	public QuotedString readDefaultField() throws Parser.ExMissingClosingQuote, Parser.ExMissingLeadingQuote, IOException
	{
		return readField(new char[] {});
	}

	/**
	 * Read the rest of the stream as a single word, or null if nothing remains.
	 */
	public String readDefaultWord() throws IOException
	{
		return readWord(new char[] {});
	}

	/**
	 * Read the next word up to the next delimiter character
	*/
	public String readWord(char[] delims) throws IOException
	{
		if (skipSpaces() == -1)
		{
			return null;
		}
		
		PooledStringBuilder field = BufferPool2.obtain();
		
		try
		{
			try
			{
				while (true)
				{
					// cache the current position on the stream in case we need to rewind
					reader.mark(1);
					current = reader.read();
	
					// check end of token or stream for success/failure
					if (current == -1)
					{
						break;
					}
					if (containsChar((char) current, delims))
					{
						reader.reset();
						break;
					}
	
					// append and keep reading
					field.appendChar((char) current);
	
					position++;
				}
			}
			catch (Exception e)
			{
				// ignore
			}
			
			if (field.length() == 0)
			{
				return null;
			}
			
			return field.toString();
		}
		finally
		{
			BufferPool2.release(field);
		}
	}

	/**
	 * Returns the content of the next 'field' from the stream
	 * stripped of quotes and the delimiter char, or null at end of stream
	 * or on a read failure. Throws an exception if the field's quotes are
	 * unbalanced.
	 */
	public QuotedString readField(char[] delims) throws Parser.ExMissingClosingQuote, Parser.ExMissingLeadingQuote, IOException
	{
		if (skipSpaces() == -1)
		{
			return null;
		}
		
		PooledStringBuilder field = BufferPool2.obtain();

		// read until a delimiter or the closing quote of a quoted field
		boolean isFirst = true;
		boolean quoted = false;
		boolean escaped = false;

		try
		{
			try
			{
				while (true)
				{
					current = reader.read();
		
					// finish on end of stream
					if (current == -1)
					{
						if (escaped)
						{
							field.appendChar('\\');
						}
		
						if (quoted)
						{
							throw new Parser.ExMissingClosingQuote();
						}
		
						break;
					}
		
					position++;
		
					if (isFirst)
					{
						if (current == quoteChar)
						{
							quoted = true;
						}
						else if (current == '\\')
						{
							escaped = true;
						}
						else
						{
							field.appendChar((char) current);
						}
		
						isFirst = false;
		
						continue;
					}
		
					// analyze character in context
					if (current == '\\')
					{
						if (escaped)
						{
							field.appendChar('\\');
							escaped = false;
						}
						else
						{
							escaped = true;
						}
		
						continue;
					}
		
					if (current == quoteChar)
					{
						if (escaped)
						{
							// fall thru and keep going
						}
						else
						{
							if (quoted)
							{
								break; // finish on completed quoted value
							}
		
							throw new Parser.ExMissingLeadingQuote(field.toString() + (char) quoteChar);
						}
					}
					else if (escaped)
					{
						field.appendChar('\\');
					}
		
					// outside quotes, stop at a delimiter
					if (!quoted)
					{
						if (containsChar((char) current, delims))
						{
							break;
						}
					}
		
					field.appendChar((char) current);
		
					escaped = false;
				}
			}
			catch (Parser.ExMissingLeadingQuote e)
			{
				throw e;
			}
			catch (Parser.ExMissingClosingQuote e)
			{
				throw e;
			}
			catch (Exception e)
			{
				return null;
			}

			// otherwise we have successfully delimited a field value
			return new QuotedString(field.toString(), quoted);
		}
		finally
		{
			BufferPool2.release(field);
		}
	}

	private int skipSpaces() throws IOException
	{
		while (true)
		{
			reader.mark(1);
			current = reader.read();

			// return on end of stream
			if (current == -1)
			{
				break;
			}

			// return on any character other than a space
			if (current != ' ')
			{
				reader.reset();
				break;
			}

			position++;
		}

		return current;
	}

	private boolean containsChar(char _char, char[] set)
	{
		for (int i = 0; i < set.length; i++)
		{
			if (set[i] == _char)
			{
				return true;
			}
		}
		return false;
	}

////////////////////////////////////////////////////////////////////////
//
// internal state
//
////////////////////////////////////////////////////////////////////////
	
	private LineNumberReader reader;
	private int quoteChar;
	private int position;
	private int current;

	public static class ExMissingLeadingQuote extends Exception
	{
		public ExMissingLeadingQuote(String buf)
		{
			super("missing leading quote: found: " + buf);
		}
	}

	/**
	 * The input ended inside a quoted field.
	 */
	public static class ExMissingClosingQuote extends Exception
	{
		public ExMissingClosingQuote()
		{
			super("missing closing quote");
		}
	}
}
