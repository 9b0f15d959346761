/*
 * Reads entry data from an underlying stream through an InputBuffer, either as stored bytes or,
 * after startInflate, through a zlib Inflater, while keeping a CRC32 of every byte it hands out.
 * Header fields read with readInt, readLong, readBoolean and readString come straight from the
 * buffer, outside both the CRC and the limit. reset(dataSize) must be called before data reads,
 * since the limit starts at -1. When inflation finishes, unused input is pushed back into the
 * buffer so the next header starts right after the compressed data.
 */
package archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

class CheckedInflateStream extends DescribedInputStream
{
  public CheckedInflateStream(DescribedInputStream source)
  {
    this(source, false);
  }

  /**
   * Public callers always get closeSource false, so close leaves the source open for its owner.
   */
  private CheckedInflateStream(DescribedInputStream source, boolean closeSource)
  {
    _source = source;
    _position = 0;
    _limit = -1;
    _buffer = new InputBuffer(source);
    _scratch = new byte[8]; // max size of long and int (4)
    _crc = new CRC32();
    _inflater = null;
    _closeSource = closeSource;
  }

  @Override
  public boolean isRandomAccess()
  {
    // Once inflating, output positions no longer map to source offsets, so seeking is refused.
    if (_inflater == null)
      return _source.isRandomAccess();
    else
      return false;
  }

  @Override
  public long position2() throws IOException
  {
    return _source.position2();
  }

  @Override
  public long seek(long position) throws IOException
  {
    if(!isRandomAccess())
      throw new IOException("Cannot seek in compressed stream");

    // Seeking to the current position keeps the buffer and the CRC; a real move drops both, after
    // which hasChecksum returns false.
    if (position == _source.position2())
      return position;
    else
    {
      long result = _source.seek(position);
      _crc = null;
      _buffer.clear();
      return result;
    }
  }

  public void startInflate()
  {
    _inflater = new Inflater();
    _buffer.prepare();
  }

  public boolean readBoolean() throws IOException
  {
    _buffer.readFrom(_scratch, 0, 1, true);
    if (_scratch[0] == 0)
      return false;
    else
      return true;
  }

  /**
   * A length of 0 yields null, not an empty string. Reading in chunks of at most 8192 bytes means
   * a large stated length is not allocated up front: 20000 is read as 8192, 8192 and 3616.
   */
  public String readString() throws IOException
  {
    int count = readInt();
    if (count == 0)
      return null;
    if (count < 0)
      throw new IOException("Invalid string length: " + count);

    // Grow the result only as data actually arrives from the stream.
    byte[] chunk = new byte[Math.min(count, 8192)];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
    int left = count;
    while (left > 0)
    {
      int n = Math.min(left, chunk.length);
      _buffer.readFrom(chunk, 0, n, true);
      bytes.write(chunk, 0, n);
      left -= n;
    }
    return new String(bytes.toByteArray(), "UTF-8");
  }

  public int readInt() throws IOException
  {
    _buffer.readFrom(_scratch, 0, 4, true);
    return ByteCodec.readInt(_scratch, 0);
  }

  public long readLong() throws IOException
  {
    _buffer.readFrom(_scratch, 0, 8, true);
    return ByteCodec.readLong(_scratch, 0);
  }

  public boolean hasChecksum()
  {
    if (_crc == null)
      return false;
    else
      return true;
  }
  
  @Override
  public Long getTag() throws IOException
  {
    if (_inflater != null)
    {
      long bytes = 0;
      // Drains any compressed data not yet read, so the CRC covers the whole entry before it is
      // returned.
      while (!_inflater.finished())
        bytes += readInternal(_scratch, 0, _scratch.length);
    }
    
    return _crc.getValue();
  }

  /**
   * Rearms for the next entry: position back to 0, a new byte limit, a fresh CRC and fresh
   * inflater state.
   */
  public void reset(long dataSize)
  {
    _position = 0;
    _limit = dataSize; 
    if (_crc != null)
      _crc.reset();

    if (_inflater != null)
      _inflater.reset();
  }

  @Override
  public int read() throws IOException
  {
    int max = read(_scratch, 0, 1);
    while (max == 0)
      max = read(_scratch, 0, 1);

    if (max == -1)
      return -1;

    // Bytes are signed, so -1 becomes 255 to fit the 0..255 range that read() promises.
    int b = _scratch[0];
    if (b < 0)
      b += 256;

    return b;
  }

  @Override
  public int read(byte []bytes, int offset, int length) throws IOException
  {
    int max = readInternal(bytes, offset, length);

    // readInternal returns 0 while the inflater waits for input; retry until data arrives, the
    // limit is reached or the inflater is finished.
    while (max == 0)
    {
      if (_position >= _limit || (_inflater != null && _inflater.finished()))
        return -1;
      max = readInternal(bytes, offset, length);
    }

    return max;
  }

  private int readInternal(byte []bytes, int offset, int length) throws IOException
  {
    // Clamps the request to the bytes left in the entry.
    if (_position + length > _limit)
      length = (int) (_limit - _position);

    if (_inflater == null)
    {
      int actual = _buffer.readFrom(bytes, offset, length, false);
      if (actual == -1)
        return -1;
      else if (actual == 0)
        return 0;
      else
      {
        if (_crc != null)
          _crc.update(bytes, offset, actual);
        _position += actual;
        return actual;
      }
    }
    else
    {
      // Hands everything currently buffered to the inflater and marks it consumed; whatever the
      // inflater does not use is given back once it finishes.
      if (_inflater.needsInput())
      {
        _buffer.refill();
        _inflater.setInput(_buffer.getBuffer(), _buffer.getOffset(), _buffer.getLength());
        _buffer.consume(_buffer.getLength());
      }
      
      try
      {
        int actual = _inflater.inflate(bytes, offset, length);
        if (actual > 0)
        {
          if (_crc != null)
            _crc.update(bytes, offset, actual);
        
          _position += actual;
        }

        if (_inflater.finished())
        {
          // getRemaining counts the input bytes past the end of the compressed data; unreading
          // them keeps them for the reads that follow.
          int remaining = _inflater.getRemaining();
          _buffer.unread(remaining);
        }            
        
        return actual;
      }
      catch (Throwable t)
      {
        // Inflater errors, such as a corrupt stream, come back as IOException with only the
        // message.
        throw new IOException(t.getMessage());
      }
    }
  }

  @Override
  public long remaining()
  {
    // Lengths are unknown here, so both methods report -1.
    return -1;
  }
  
  @Override
  public long totalLength()
  {
    return -1;
  }
  
  @Override
  public void close() throws IOException
  {
    if (_source == null)
      return;

    if (_closeSource)
      _source.close();
    // Clearing the source makes a second close do nothing.
    _source = null;
  }

  private DescribedInputStream _source;
  private long _position;
  private long _limit;
  private CRC32 _crc;
  private Inflater _inflater;
  private InputBuffer _buffer;
  private byte[] _scratch;
  private boolean _closeSource;
}
