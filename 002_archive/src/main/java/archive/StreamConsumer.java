/*
 * Callback that reads a supplied input stream.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public interface StreamConsumer {

	public void consume(InputStream in) throws IOException;
}
