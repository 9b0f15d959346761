package arc.mf.client.file;

/**
 * An abstraction for a local file which is either resolved from a browser
 * (i.e. INPUT) element or a local agent.
 */
public interface LocalFile {

    /**
     * Selects which kinds of entry files() reports.
     */
    enum Filter {
        FILES,
        DIRECTORIES,
        ANY;
    }

    /**
     * Fetch a list of files. This method is intended to be used for
     * directories. Report is made to the handler for: page status, paging
     * counts and the list of files: in that order.
     * 
     * @param filter
     *                What type of files to retrieve
     * @param start
     *                Zero-based location of first file to retrieve
     * @param end
     *                Last file to return (inclusive)
     * @param handler
     *                Receiver of page paging information and the list of files
     */
    void files(Filter filter, long start, long end, FileHandler handler);

    /**
     * True for files backed by a browser INPUT element; FormRequest accepts only inputs for which
     * this is true.
     */
    boolean isBrowserObject();

    public String path();

    public String name();

    public boolean isDirectory();

    public boolean isFile();

    /**
     * The MIME type of content contained in the file -- may be null.
     */
    public String description(); // mime type
    
    /**
     * -1 when the size is unknown, as for browser INPUT files; lastModified uses the same
     * convention.
     */
    public long length();

    public long lastModified();

    public boolean canWrite();

    public String iconURL(int size);

    /**
     * Inform the file that its contents have been consumed. This is intended
     * only for files that are being consumed as form inputs.
     */
    void consumed();
}
