/*
 * Reads 12-byte record headers, an 8-byte long value followed by a 4-byte int version, from a
 * stream. Long.MIN_VALUE in value marks that no header is pending. isReady reads a header only
 * when enough bytes are available, ensureHeader reads one even if it must block, and detachStream
 * clears the marker so that the next header can be read.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public class RecordReader
{

  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private InputStream stream;
  private byte[] header = new byte[12];
  private long value = Long.MIN_VALUE;
  private int version;
  private long count;



  public RecordReader(InputStream stream)
  {
    this.stream = stream;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public boolean isReady()
    throws IOException
  {

    if (value != Long.MIN_VALUE)
      return true;

    // Reading only when 12 bytes are available keeps isReady from blocking.
    if (stream.available() >= header.length) {

      readHeader();

      return true;

    }
    else
      return false;

  } // isReady()



  private void readHeader()
    throws IOException
  {

    FullyReader.readFully (stream, header);

    value = ByteCodec.readLong (header, 0);
    version = ByteCodec.readInt (header, 8);

    // count tallies every header read over the life of the reader.
    ++ count;

  } // readHeader()



  public void ensureHeader()
    throws IOException
  {

    if (value != Long.MIN_VALUE)
      return;

    readHeader();

  } // ensureHeader()



  public boolean isEnd()
  {

    if (value == -1L)
      return true;
    else
      return false;

  } // isEnd()



  public long getValue()
  {

    return value;

  } // getValue()



  public int available()
    throws IOException
  {

    if (value == Long.MIN_VALUE)
      return 0;
    else
      return stream.available();

  } // available()



  public InputStream detachStream()
  {

    // Resetting value makes the next isReady or ensureHeader read a fresh header from the stream.
    value = Long.MIN_VALUE;

    return stream;

  } // detachStream()



  public void close()
    throws IOException
  {

    if (stream != null)
      stream.close();

  } // close()



} // RecordReader
