package arc.shell;

/**
 * Checked, so callers must declare or handle it.
 */
public class Shell$ExExecute extends Exception {
}
