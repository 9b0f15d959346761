/*
 * Declares an empty public class with no fields or methods.
 */
package archive;

public class HttpStream
{
}
