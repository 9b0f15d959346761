package arc.shell;

/**
 * Extends Throwable directly, so a catch of Exception will not catch it.
 */
public class Shell$ExExit extends Throwable {
}
