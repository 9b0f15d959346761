/*
 * Pairs a thread with note text, which the thread dump prints under it.
 */
package archive;

public class ThreadNote {
    private Thread thread;
    private String note;

    public Thread getThread () { return this.thread; }
    public String getNote () { return this.note; }
}
