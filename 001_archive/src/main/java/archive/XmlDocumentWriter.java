package archive;

import java.io.IOException;

/**
 * Writes an XML document, indented, to a text writer.
 */
public class XmlDocumentWriter {

	private final TextWriter out;

	public XmlDocumentWriter(TextWriter out) {
		this.out = out;
	}

	public void write(XmlElement doc) throws IOException {
		out.write(doc.toXml(true));
	}
}
