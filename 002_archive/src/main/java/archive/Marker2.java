/*
 * Empty marker interface with no methods.
 */
package archive;

public interface Marker2
{


} // Marker2
