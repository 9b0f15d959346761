package arc.shell.test;

import archive.Duration;
import archive.TestOutcome;

public class TestCmd$TestFailure
extends Throwable {

    private String source;

    private String test;

    private Duration timing;

    private String reason;

    private int index;


    /**
     * The outcome is always FAIL. A null reason shows as "reason: null".
     */
    @Override
    public String getMessage() {
      return TestCmd.describe(TestOutcome.FAIL,
          this.index,
          this.timing,
          this.source,
          this.test,
          "reason: "+this.reason);
    }
}
