/*
 * Interface for objects that expose a name through getName.
 */
package archive;

public abstract interface Named
{
  public abstract String getName();
}
