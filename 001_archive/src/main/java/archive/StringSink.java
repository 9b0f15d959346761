/*
 * Receives text in pieces; XmlEscaper.escape writes each plain or escaped run here in order.
 */
package archive;

import java.io.IOException;

public interface StringSink {
	public void write(String value) throws IOException;
}
