/*
 * Empty class: declares no fields, constructors or methods.
 */
package archive;

public class Marker3
{
}
