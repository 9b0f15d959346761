/*
 * Presents one DIME record as a DescribedInputStream. After close the record is released, so
 * remaining and totalLength report 0 and further closes do nothing. Failures from close and from
 * array reads are rethrown carrying only their message.
 */
package archive;

import arc.message.DimeRecord;
import arc.network.Network.ExIO;

import java.io.IOException;

class DimeRecordStream extends DescribedInputStream
{
  
  public DimeRecordStream(DimeRecord record)
  {
    _record = record;
  }

  @Override
  public long remaining()
  {
    if (_record == null)
      return 0;
    else
      return _record.remaining();
  }
  
  @Override
  public long totalLength()
  {
    if (_record == null)
      return 0;
    else
      return _record.totalLength();
  }
  
  @Override
  public void close() throws IOException
  {
    try
    {
      if(_record != null)
      {
        _record.close();
        _record = null;
      }
    }
    catch (Throwable x)
    {
      throw new IOException(x.getMessage());
    }
  }

  @Override
  public int read() throws IOException
  {
    return _record.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws ExIO
  {
    try
    {
      // An IOException from the record becomes ExIO.
      return _record.read(buffer, offset, length);
    }
    catch (IOException x)
    {
      throw new ExIO(x.getMessage());
    }
  }
}
