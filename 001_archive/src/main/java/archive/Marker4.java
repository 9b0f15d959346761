/*
 * Declares an empty interface, so implementing it adds no methods or behavior.
 */
package archive;

public interface Marker4 {
}
