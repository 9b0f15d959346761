package archive;

import java.io.OutputStream;

/**
 * Interface for classes that are stream producers, writing their output to a given stream.
 */

public interface StreamProducer
{
  /**
   * Writes its output to the given stream.
   */
  public void produce(OutputStream outputStream);
}
