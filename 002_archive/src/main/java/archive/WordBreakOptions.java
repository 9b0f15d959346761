package archive;

/**
 * Defines a set of configurable options for the word breaking process
 */
public class WordBreakOptions {

    /**
     * An option that indiccates whether to treat intermediate hyphen characters
     * as part of a word instead of as a delimiter
     */
    public boolean hyphenated = false;

    /**
     * An option that indicates, when hyphenation is enabled, whether to output
     * the word preceding a hyphen that ends the text; otherwise that word is
     * dropped
     */
    public boolean trailingHyphen = false;

    /**
     * An option that indiccates whether to treat the asterisk character as part
     * of a word instead of as a delimiter
     */
    public boolean wildcard = false;

    /**
     * An option that indiccates whether to treat numeric values as words or not
     */
    public boolean numeric = false;
}
