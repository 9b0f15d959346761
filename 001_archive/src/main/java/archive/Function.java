package archive;

/**
 * A function, or an argument of a function call; its toString is its display form.
 */
public interface Function
{
}
