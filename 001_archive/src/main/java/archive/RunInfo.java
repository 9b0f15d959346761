package archive;

/**
 * Status information about a run.
 */
public class RunInfo
{
    /** True if the information is valid. */
    private boolean valid;

    /** Title of the run. */
    private String title;

    /** Result summary. */
    private String summary;

    /** Number of output records available. */
    private int count;

    /** Options listener. */
    private Listener options;

    /** Result cursor. */
    private TaskObserver cursor;

    /** Execution context. */
    private ProgressSink context;

    /** Cursor position. */
    private int position;

    /**
    *  Ask if the RunInfo is valid.
    */
    public boolean isValid()
    {
        // Callers should check validity before trusting the other getters, which may return null
        // or zero.
        return valid;
    }

    /** The operation's title. */
    public String getTitle() { return title; }

    /** Options listener. */
    public Listener getOptions() { return options; }

    /** Result cursor. */
    public TaskObserver getCursor() {  return cursor; }

    /** Cursor position. */
    public int getPosition() { return position; }

    /** Execution context. */
    public ProgressSink getContext() { return context; }

    /** Message summary. */
    public String getSummary() { return summary; }

    /** Number of result records. */
    public int getCount() { return count; }
}
