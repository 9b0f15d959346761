/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package arc.shell;

public class ExUnknownCommand extends RuntimeException {
}
