/*
 * Declares an interface with no members.
 */
package archive;

public interface Marker {
}
