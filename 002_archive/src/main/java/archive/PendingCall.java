/*
 * Records a call's session and start time; done starts false and is exposed only through isDone.
 */
package archive;

public class PendingCall implements Item {
    private ServerConnection session;
    private long startTime;
    private boolean done;

    protected PendingCall(ServerConnection session, long startTime) {
        this.session = session;
        this.startTime = startTime;
        done = false;
    }

    public boolean isDone() {
        return done;
    }
}
