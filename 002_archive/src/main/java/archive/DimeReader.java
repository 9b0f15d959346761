/*
 * Reads a DIME message record by record from a data stream and wraps each record as a
 * ContentStream. hasNext is true before the first record and stays true until a record carrying
 * the message-end flag has been read. next parses a record, checks that the first one opens the
 * message and maps its DIME type to a content type. close drains any unread records, so the input
 * ends after the message.
 */
package archive;

import arc.message.DimeRecord;
import arc.message.DimeRecord.ExInvalidDIMEFormat;
import arc.network.Network.ExIO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class DimeReader implements PacketReader
{
  public DimeReader(DataInputStream input)
  {
    _input = input;
  }

  @Override
  public boolean hasNext()
  {
    if (_input == null)
      return false;

    if (_first)
      return true;

    if (_record == null)
      return false;

    if (_record.isMessageEnd())
      return false;

    return true;
  }

  @Override
  public ContentStream next() throws ExInvalidDIMEFormat, IOException
  {
    if (!hasNext())
      return null;
    try
    {
      _record = new DimeRecord(_input);
    }
    catch (IOException e)
    {
      // After a failed first read, _record is still null, so hasNext then returns false.
      _first = false;
      throw new ExIO(e.getMessage());
    }

    if (_first)
    {
      if (!_record.isMessageBegin())
        throw new ExInvalidDIMEFormat("Expected beginning of DIME record.");
      _first = false;
    }

    int dimeType = _record.getTypeT();
    String mediaType = _record.getType();
    int type = dimeType;

    // Types 0 and 3 are rejected, 1 and 2 are kept, and 4 becomes type 1 with a generic
    // octet-stream media type; any other value passes through unchanged.
    switch (dimeType)
    {
      case 0 :
        throw new ExInvalidDIMEFormat("The first chunk of a record cannot be of type UNCHANGED.");
      case 1 :
        type = 1;
        break;
      case 2 :
        type = 2;
        break;
      case 3 :
        throw new ExInvalidDIMEFormat("Payloads of unknown type not supported.");
      case 4 :
        type = 1;
        mediaType = "application/octet-stream";
        break;
    }
    DescribedInputStream content = new DimeRecordStream(_record);
    if (_decoder != null)
      content = new ProgressInputStream(_decoder, content, true);
    
    ContentStream contentStream = new ContentStream(type, mediaType, content);

    if (_attachments != null)
    {
      contentStream.setAttachment(_attachments.get(_attachmentIndex++));
      if (_attachmentIndex == _attachments.size())
        _attachments = null;
    }

    _remaining--;
    return contentStream;
  }

  @Override
  public void close() throws ExInvalidDIMEFormat, IOException
  {
    // consume all parts
    if (_record != null)
    {
      _record.close();
    }
    
    // Each record is closed as it is read, so the input advances past it.
    while (hasNext())
      next().close();
  }

  /**
   * DIME gives no count of its records, so this is Integer.MAX_VALUE: the reply's attachment
   * descriptors tell how many follow.
   */
  @Override
  public int getPartCount()
  {
    return Integer.MAX_VALUE;
  }

  @Override
  public void setChunked(boolean on)
  {
    _chunked = on;
  }
  
  @Override
  public boolean isChunked()
  {
    return _chunked;
  }

  private DataInputStream _input;
  private boolean _first = true;
  private DimeRecord _record = null;
  private Vector _attachments = null;
  private int _attachmentIndex = 0;
  private int _remaining = -1;
  private boolean _chunked = false;
  private ProgressListener _decoder = null;
}
