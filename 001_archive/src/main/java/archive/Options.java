package archive;

/**
 * Holds a flag and an optional value.
 * 
 */
public class Options {
    /** The singleton instance */
    private static final Options INSTANCE = new Options();

    /**
     * Defaults to disabled with no value.
     */
    public boolean enabled = false;
    public String value = null;
}
