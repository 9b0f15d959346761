/*
 * Builds one-line log text for a test outcome. The text starts with the current time, the index
 * and the outcome, then appends a source and test description, the duration in seconds and a
 * reason, each after a comma when present. TestFailure builds its message through this path with a
 * FAIL outcome.
 */
package arc.shell.test;

import archive.Duration;
import archive.TestOutcome;
import arc.utils.DateTime;

public class TestCmd {

  private static ThreadLocal sourceLocal = new ThreadLocal();

  private static ThreadLocal testLocal = new ThreadLocal();

  private static ThreadLocal contextLocal = new ThreadLocal();

  private static ThreadLocal resultLocal = new ThreadLocal();
  
  public static String describe(TestOutcome outcome,
          int currentTestIndex,
          Duration duration,
          String source,
          String description,
          String reason) {

      // For index 3 and FAIL, this starts as "<time>, [3] Test FAIL".
      String describe =
          DateTime.formatNow(true) + ", " +
              "[" + currentTestIndex + "] " +
              "Test " + outcome;
      String description2 = describeSource(source, description);
      if (description2 != null)
          describe +=
              ", " + description2;
      if (duration != null)
          describe += ", duration: " +
              duration.toSeconds();

      if (reason != null)
          describe += ", " + reason;

    return describe;
  }

  /**
   * Source "a.tcl" and description "t1" give "source: a.tcl, test: t1". A description alone gives
   * "test: t1", and neither gives an empty string.
   */
  public static String describeSource(String source, String description) {
      String describeSource = "";
      if ((source != null) || (description != null)) {
          if (source != null)
            describeSource += "source: " + source;
          if (description != null) {
            if (source != null) describeSource += ", ";
            describeSource += "test: " + description;
          }
      }
      return describeSource;
  }

    public static class TestFailure
    extends Throwable {

        private String source;

        private String test;

        private Duration timing;

        private String reason;

        private int index;


        @Override
        public String getMessage() {
          // The reason always gets a "reason: " prefix here, so the message ends with ", reason:
          // <text>".
          return TestCmd.describe(TestOutcome.FAIL,
              this.index,
              this.timing,
              this.source,
              this.test,
              "reason: "+this.reason);
        }
    }
}
