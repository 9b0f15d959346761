/*
 * Looks up an XmlElement for a given string value.
 */
package archive;

public interface ConfigResolver {

	public XmlElement lookup(String value);

}

// EOF
