/*
 * Callback that writes its content to a supplied output stream.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamProducer {

	public void writeTo(OutputStream out) throws IOException;
}
