/*
 * Selects the parser MetadataParserFactory builds: XML or SHELL.
 */
package archive;

public enum ParserType
{
    XML,
    SHELL
}
