/*
 * Maps a ParserType to a new parser: XML to XmlMetadataParser, SHELL to ShellMetadataParser.
 */
package archive;

public class MetadataParserFactory
{
	public static ConfigResolver create( ParserType pt)
	{
		ConfigResolver retval = null;
		switch(pt)
		{
			case XML:
				retval = new XmlMetadataParser();
				break;
			case SHELL:
				retval = new ShellMetadataParser();
				break;
		}
		return retval;
	}
}
