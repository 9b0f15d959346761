/*
 * Loads an XML properties document from one file on the first getProperties call and caches it. A
 * missing, unreadable, empty or unparseable file yields an empty properties element instead of an
 * error.
 */
package archive;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PropertiesStore {

	private final File file;
	private XmlElement properties;

	public PropertiesStore(File file) {
		this.file = file;
	}

	public XmlElement getProperties() {
		// Once loaded, the cached element is returned without rereading the file, and this holds
		// for the default element too.
		if (this.properties == null) {
			this.properties = loadOrDefault(file);
		}
		return this.properties;
	}

	private XmlElement loadOrDefault(File file) {
		XmlElement properties;
		try {
			if (file.canRead() && file.length()>0) {
				properties = readXml(file);
			} else {
				properties = new XmlElement("properties");
			}
		} catch (Throwable ex) {
			System.err.println(String.format("Failed to read configuration from file %s: %s", file, ex));
			properties = new XmlElement("properties");
		}
		return properties;
	}

	private XmlElement readXml(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			XmlDoc doc = new XmlDoc();
			doc.parse(new InputStreamReader(fis));
			return doc.getDocument();
		} finally {
			// Closes the stream even when parsing throws.
			fis.close();
		}		
	}
}
