package archive;

/**
 * Users who wish to be informed about the raw packet data before it leaves
 * the host application can provide an implementation of this listener. It
 * gives access to the raw XML messages being sent and received to/from the
 * server.
 */
public interface MessageListener
{
    /** Called when a server request is submitted. */
    public void onRequest(String m);

    /** Called when a reply is received from the server. */
    public void onReply(String m);
}
