package arc.mf.applet.dti.job;

import archive.JobState;
import archive.XmlWriter;

import java.io.IOException;
import java.util.Date;

/**
 * A unit of work with a title, creation date and output state.
 */
public interface Job {
    String getTitle();
    JobState getOutput();
    Date getCreatedDate();
    void execute();
    void writeTo( XmlWriter out ) throws IOException;

    /**
     * The job was asked to end before it had finished.
     */
    public static class ExTerminated extends Exception {
        public ExTerminated() {
            super("Job terminated");
        }
    }
}
