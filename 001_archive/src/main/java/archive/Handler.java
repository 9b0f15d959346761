/*
 * Interface with no members; RegistryHolder keeps one static instance of it.
 */
package archive;

public abstract interface Handler
{
}
