package archive;

import java.io.EOFException;
import java.io.IOException;

/**
 * Buffers bytes read from a stream. Bytes handed out in place (getBuffer, getOffset, getLength)
 * are marked used with consume, and the last ones consumed can be given back with unread until the
 * buffer is refilled.
 */
class InputBuffer
{
  public InputBuffer(DescribedInputStream source)
  {
    _source = source;
    _buffer = new byte[8192];
    _offset = 0;
    _limit = 0;
  }

  /**
   * Drops the buffered bytes, as after a seek in the source.
   */
  public void clear()
  {
    _offset = 0;
    _limit = 0;
  }

  /**
   * Moves the unused bytes to the start of the buffer.
   */
  public void prepare()
  {
    int length = getLength();
    if (_offset > 0 && length > 0)
      System.arraycopy(_buffer, _offset, _buffer, 0, length);
    _offset = 0;
    _limit = length;
  }

  /**
   * Reads from the source only when every buffered byte has been used. Returns false at the end
   * of the source.
   */
  public boolean refill() throws IOException
  {
    if (_offset < _limit)
      return true;
    _offset = 0;
    _limit = 0;
    int n = _source.read(_buffer, 0, _buffer.length);
    if (n == -1)
      return false;
    _limit = n;
    return true;
  }

  public byte[] getBuffer()
  {
    return _buffer;
  }

  public int getOffset()
  {
    return _offset;
  }

  public int getLength()
  {
    return _limit - _offset;
  }

  public void consume(int count)
  {
    _offset += count;
  }

  public void unread(int count)
  {
    _offset -= count;
  }

  /**
   * Copies up to length bytes. When fully is set, exactly length bytes are copied or an
   * EOFException is thrown; otherwise it returns the count copied, or -1 at the end of the source.
   */
  public int readFrom(byte[] bytes, int offset, int length, boolean fully) throws IOException
  {
    int count = 0;
    while (count < length)
    {
      if (!refill())
      {
        if (fully)
          throw new EOFException("Unexpected end of stream");
        return count == 0 ? -1 : count;
      }
      int n = Math.min(length - count, getLength());
      System.arraycopy(_buffer, _offset, bytes, offset + count, n);
      consume(n);
      count += n;
      if (!fully)
        break;
    }
    return count;
  }

  private DescribedInputStream _source;
  private byte[] _buffer;
  private int _offset;
  private int _limit;
}
