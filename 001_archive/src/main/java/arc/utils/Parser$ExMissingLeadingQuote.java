package arc.utils;

public class Parser$ExMissingLeadingQuote extends Exception
{
	public Parser$ExMissingLeadingQuote(String buf)
	{
		super("missing leading quote: found: " + buf);
	}
}
