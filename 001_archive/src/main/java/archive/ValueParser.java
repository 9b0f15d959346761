package archive;

/**
 * Parses one span of text (e.g. a bound of a range expression) into a value.
 */
public interface ValueParser {

    public Object parse(String span);

}
