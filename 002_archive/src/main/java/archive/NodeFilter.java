/*
 * A test on an element and its position, used as a path-step predicate.
 */
package archive;

public interface NodeFilter {
    public boolean matches (XmlElement node, int pos);
}
