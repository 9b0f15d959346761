/*
 * Wraps one part of a multipart body so readers see only its bytes, stopping short of the trailing
 * boundary. Once the last content byte has been read, it skips the source past that boundary so
 * the next part can be read from there.
 */
package archive;

import arc.http.MultipartFormInputStream;

import java.io.IOException;
import java.io.InputStream;

public class BoundedPartStream extends DescribedInputStream
{
  public BoundedPartStream(InputStream source, String boundary, long length)
  {
    _source = source;
    _boundary = boundary;
    _position = 0;
    // Example: a length of 100 with a 10-character boundary gives an end of 100 - 10 - 4 = 86
    // content bytes.
    _end = length - boundary.length() - 2 - 2;
  }

  @Override
  public long remaining()
  {
    return _end - _position;
  }
  
  @Override
  public long totalLength()
  {
    return _end;
  }

  @Override
  public int read(byte[] buffer, int offset, int desired) throws IOException
  {
    if (_position >= _end)
      return -1;

    // Clamping keeps a large request from reading into the boundary; the cast is safe because the
    // clamped value is no larger than desired.
    if (desired > (_end - _position))
      desired = (int) (_end - _position);

    int actual = _source.read(buffer, offset, (int) desired);
    if (actual > 0)
    {
      _position += actual;
      checkEnd();
    }

    return actual;
  }

  @Override
  public int read() throws IOException
  {
    if (_position >= _end)
      return -1;

    int b = _source.read();
    if (b >= 0)
    {
      _position++;
      checkEnd();
    }

    return b;
  }

  @Override
  public int available()
  {
    long avail = _end - _position;

    if (avail > Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    else
      return (int) avail;
  }

  /**
   * Runs only when the part is fully read; any failure while skipping is rethrown as IOException
   * carrying just the message.
   */
  private void checkEnd() throws IOException
  {
    if (_position < _end)
      return;
    try
    {
      MultipartFormInputStream.copyUntilBoundary(_source, new CountingNullOutputStream(), _boundary, false);
    }
    catch (Throwable t)
    {
      throw new IOException(t.getMessage());
    }
  }

  private InputStream _source;
  private String _boundary;
  private long _position;
  private long _end;
}
