/*
 * Mutable holder for a head and a tail string, both public fields.
 */
package archive;

public class NamespaceName {
	public String head;
	public String tail;
}
