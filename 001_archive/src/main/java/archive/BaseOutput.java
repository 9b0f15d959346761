package archive;

/**
 * Defines the commands needed to satisfy the output requirements for an
 * interactive host session. 
 *
 */
public class BaseOutput {
}
