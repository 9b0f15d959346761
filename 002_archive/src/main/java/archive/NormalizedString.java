package archive;

/**
 * Text already known to hold no whitespace (tab, line feed, carriage return or space), so
 * Whitespace.hasNoWhitespace accepts it without scanning it.
 */
public interface NormalizedString extends CharSequence
{
}
