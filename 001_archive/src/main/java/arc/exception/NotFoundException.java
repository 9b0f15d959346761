package arc.exception;

/**
 * Raised when a lookup finds nothing; subclasses name what was looked for.
 */

public class NotFoundException 
    extends Exception
{
}
