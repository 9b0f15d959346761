package archive;

/**
 * Defines the contract for MIME type implementations.
 * <p>
 * As defined by RFC 2045 and 2046:
 * </p>
 * <pre>
 * 
 * media-type     :=  mime-type "/" mime-subtype *(";" parameter)
 * mime-type      :=  discrete-type | composite-type
 * discrete-type  :=  "text" | "image" | "audio" | "video" | "application" | extension-token
 * composite-type :=  "message" | "multipart" | extension-token
 * extension-token := ietf-token | x-token
 * ietf-token     :=  iana-registered token
 * x-token        :=  "X-" token
 *            
 * </pre>
 */
public interface MimeType {

    /**
     * Returns the unique name of the MIME type.
     * 
     * @return the name.
     */
    public String getName();

    /**
     * Returns the parent MimeType of this MimeType or null if this is a top-level MimeType.
     * 
     * @return the parent MimeType.
     */
    public MimeType getParent();

    /**
     * The other build's name for getName(): the archive index stores the type by this name
     * (EntryRecord), and reading it back rebuilds the type from that string.
     * 
     * @return the name.
     */
    public default String getPath() {
        // Unless overridden, path and name are the same string, so a type rebuilt from its path
        // equals one built from its name wherever equality compares names, as in SimpleMimeType.
        return getName();
    }
}
