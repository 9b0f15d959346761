package archive;

public class PendingCall implements Item {
    private Session session;
    private long startTime;
    private boolean done;

    /**
     * A connection always starts not done.
     */
    protected PendingCall(Session session, long startTime) {
        this.session = session;
        this.startTime = startTime;
        done = false;
    }

    public boolean isDone() {
        return done;
    }
}
