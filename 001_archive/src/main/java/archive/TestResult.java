package archive;

/**
 * Element that provides an evaluation result.
 */
public enum TestResult
{
  /**
   * The two possible outcomes of an evaluation.
   */
  PASS,
  FAIL;
}
