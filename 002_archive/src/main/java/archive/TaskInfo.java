/*
 * Read-only snapshot of a server-side task, filled once from a task XML element: its type
 * attribute, start time, state, execution time, total, and completed and failed counts.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.Date;

public class TaskInfo {
    
  private String type;
  private Date startTime;
  private TaskState state;
  private double execTime;
  private long totalTime;
  private long completedCount;
  private long failedCount;
  
  protected TaskInfo(XmlElement xml) throws ExSyntaxError, XPath.ExInvalid {
    this.type = xml.selectValue("@type");
    this.startTime = xml.selectDate("start-time");
    String stateString = xml.selectValue("state");
    // The state text maps to a TaskState by exact, case-sensitive match; any other text leaves
    // state null.
    if (stateString.equals("pending")) {
      this.state = TaskState.PENDING;
    } else if (stateString.equals("executing")) {
      this.state = TaskState.EXECUTING;
    } else if (stateString.equals("complete")) {
      this.state = TaskState.COMPLETE;
    } else if (stateString.equals("abort-pending")) {
      this.state = TaskState.ABORT_PENDING;
    } else if (stateString.equals("aborted")) {
      this.state = TaskState.ABORTED;
    } else if (stateString.equals("suspended")) {
      this.state = TaskState.SUSPENDED;
    }
    this.execTime = xml.selectDouble("exec-time");
    // -1 is passed as the value to use when "total" is absent, so a missing total can be told
    // apart from zero.
    this.totalTime = xml.selectLongOr("total", -1L);
    this.completedCount = xml.selectLong("completed");
    this.failedCount = xml.selectLong("failed");    
  }
  
  public String getType() {
    return this.type;
  }

  public Date getStartTime() {
    return this.startTime;
  }
  
  public double getExecTime() {
    return this.execTime;
  }
  
  public long getTotalTime() {
    return this.totalTime;
  }
  
  public long getCompletedCount() {
    return this.completedCount;
  }
  
  public long getFailedCount() {
    return this.failedCount;
  }  
}
