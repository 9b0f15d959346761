/*
 * Output target that offers a stream to write to, plus close and submit steps.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface OutputSink
{
  public abstract OutputStream openStream();
  
  public abstract void close()
    throws IOException;
  
  public abstract void submit();
}
