package archive;

/**
 * Implemented by exceptions that report a fault raised on a remote machine.
 */
public interface RemoteFault {
    /**
     * The exception type name
     */
    public String getType();

    /**
     * The detail msg from the overriden exception
     */
    public String getDetail();

    /**
     * The supposed stack trace from the remote machine
     */
    public String getStackText();
}
