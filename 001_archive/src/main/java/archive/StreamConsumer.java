package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for classes that consume streams.
 */
public interface StreamConsumer
{
  /**
   * Reads the given stream, and may throw IOException.
   */
  public void consume(InputStream inputStream)
  throws IOException;
}
