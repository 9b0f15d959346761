/*
 * Declares no methods; implementing it adds only the type.
 */
package archive;

public abstract interface Marker
{
}
