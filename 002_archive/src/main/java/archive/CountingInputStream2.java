/*
 * Passes reads through to a source stream and adds up how many bytes were actually returned; end
 * of stream (-1) and empty reads add nothing, so getCount is the total delivered so far.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream2 extends InputStream
{
  public CountingInputStream2(InputStream source)
  {
    _source = source;
    _count = 0;
  }
  
  @Override
  public int read(byte[] data, int offset, int length) throws IOException
  {
    int count = _source.read(data, offset, length);
    
    if (count > 0)
      _count += count;
    
    return count;
  }
  
  @Override
  public int read() throws IOException
  {
    int result = _source.read();
    
    if (result >= 0)
      _count++;
    
    return result;
  }

  @Override
  public int available() throws IOException
  {
    return _source.available();
  }
  
  public long getCount()
  {
    return _count;
  }
  
  private InputStream _source;
  private long _count;
}
