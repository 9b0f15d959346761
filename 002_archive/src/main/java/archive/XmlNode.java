/*
 * Abstract base for tree nodes exposing path, name and value; names compare case-insensitively.
 */
package archive;

public abstract class XmlNode {
	public abstract String getPath();
	public abstract String getName();
	abstract public String getValue();

	public boolean nameEquals(String toName) {
		return getName().equalsIgnoreCase(toName);
	}
}
