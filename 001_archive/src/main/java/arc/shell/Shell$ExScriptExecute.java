package arc.shell;

/**
 * Checked, so callers must declare or handle it.
 */
public class Shell$ExScriptExecute extends Exception {
}
