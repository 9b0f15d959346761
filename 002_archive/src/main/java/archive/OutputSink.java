/*
 * Output destination exposing a stream plus finish and close2 operations.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputSink {
    public OutputStream openStream();

    public void finish() throws IOException;

    public void close2();
}
