/*
 * Sends a DescribedInputStream as the response body. prepare sets the headers from the stream and
 * the stored fields. writeBody then copies the stream through the HttpWriter and closes it even if
 * writing fails.
 */
package archive;

import java.io.IOException;

public class StreamResponse extends HttpResponse
{
  
  public StreamResponse()
  {
    this(HttpResponse.OK, null, null);
  }

  public StreamResponse(String data, String mimeType)
  {
    this(new StringInputStream(data), mimeType);
  }

  public StreamResponse(DescribedInputStream data, String mimeType)
  {
    this(HttpResponse.OK, data, mimeType);
  }

  public StreamResponse(HttpStatus status, DescribedInputStream data, String mimeType)
  {
    this(status, data, mimeType, null);
  }

  public StreamResponse(HttpStatus status, DescribedInputStream data, String mimeType, Long checksum)
  {
    super(status);
    _data = data;
    _mimeType = mimeType;
    _checksum = checksum;
    _encoding = null;
  }

  public void setBody(DescribedInputStream data)
  {
    this.setBody(data, null);
  }

  public void setBody(DescribedInputStream data, Long checksum)
  {
    _data = data;
    _checksum = checksum;
    // The mime type is taken from the stream, replacing whatever the constructor was given.
    _mimeType = data.getName3();
  }

  @Override
  public void flush() throws IOException
  {
    if (_data != null)
      _data.close();
  }

  /**
   * Set the response properties like mime type, size etc.
   */
  @Override
  protected void prepare()
  {
    long length = 0; 
    // Content-Length is the stream's remaining() at the moment prepare runs, so any bytes already
    // read are not counted.
    if (_data == null)
      length = 0;
    else
      length = _data.remaining(); 
    addHeader("Content-Length", Long.toString(length));
    
    if ((_mimeType != null) && (_mimeType.length() > 0))
      addHeader("Content-Type", _mimeType);

    // The checksum is sent as lower-case hex: 255 becomes "ff".
    if (_checksum != null)
      addHeader("arc.check.sum", Long.toHexString(_checksum));
    
    // Content-Encoding is set only for DEFLATE and GZIP; any other value adds no header.
    if (_encoding != null)
    {
      if (_encoding.equals(Compression.DEFLATE))
        addHeader("Content-Encoding", "deflate");
      else if (_encoding.equals(Compression.GZIP))
        addHeader("Content-Encoding", "gzip");
    }
  }

  @Override
  protected void writeBody(HttpWriter writer) throws IOException
  {
    if (_data == null)
      return;

    try
    {
      writer.writeBody(_data);
    }
    finally
    {
      _data.close();
    }
  }

  private DescribedInputStream _data;
  private String _mimeType;
  private Long _checksum;
  private Compression _encoding;
}
