/*
 * Task states, whose toString gives lowercase hyphenated text such as "abort-pending" for
 * ABORT_PENDING, matching the strings TaskInfo maps back to constants.
 */
package archive;

/**
 * The states a server-side task can be in.
 */
public enum TaskState {
  
  PENDING,
  EXECUTING,
  COMPLETE,
  ABORT_PENDING,
  ABORTED,
  FAILED,
  SUSPENDED;
  
  /**
   * Returns a clone of values(), the constants in declaration order, so changing the returned
   * array affects no other caller.
   */
  public static TaskState[] copyValues() {
    return values().clone();
  }
    
  @Override
  public String toString() {
    String result;
    switch (this) {
      case PENDING: result = "pending"; break;
      case EXECUTING: result = "executing"; break;
      case COMPLETE: result = "complete"; break;
      case ABORT_PENDING: result = "abort-pending"; break;
      case ABORTED: result = "aborted"; break;
      case FAILED: result = "failed"; break;
      case SUSPENDED: result = "suspended"; break;
      default: result = "unknown"; break;
    }
    return result;
  }  
}
