/*
 * Two-valued test result: passed or failed.
 */
package archive;

public enum TestOutcome {
    PASS, FAIL
}
