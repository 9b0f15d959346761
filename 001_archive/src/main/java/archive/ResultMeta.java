package archive;

/**
 * Meta information for stored results.
 */
public class ResultMeta
{  
  /**
   * Indicates how many times a result has been retried.
   */
  public int retries;

  /**
   * Timestamp of the last time this result was retried. 
   */
  public long lastModified;
  
  /**
   * Flag that is true if and only if the result is closed.
   */
  public boolean closed;

  /**
   * A value of -1 means the result has no expiry.
   */
  public long expiry;
  
  public boolean hasExpiry()
  { if (expiry == -1)
      return false;
    else
      return true;
  }
}
