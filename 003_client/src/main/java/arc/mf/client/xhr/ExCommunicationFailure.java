/*
 * Error given to handlers when a reply arrives without an XML document.
 */
package arc.mf.client.xhr;

public class ExCommunicationFailure extends Throwable {
    public ExCommunicationFailure() {
        super("Failed to send AJAX request/data to server");
    }
}
