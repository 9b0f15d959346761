package archive;

/**
 * One suffix or expression filter of an archive rule: an optional type and the filter's value.
 */
public class ArchiveFilter {
    /**
     * May be null when the rule gives no type.
     */
    private String type;
    private String value;

    /**
     * Both values are kept as given.
     */
    public ArchiveFilter(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
