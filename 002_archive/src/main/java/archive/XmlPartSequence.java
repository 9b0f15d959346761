/*
 * Serves an XML request body as part 0, an optional attachment form parameter as part 1, and the
 * request's further multipart parts after that. _partCount starts at 1 and grows as parts are
 * found: the constructor counts the attachment and a first pending part, and hasNext adds one each
 * time the request reports another. Example: a form with an attachment parameter and one part
 * gives 3 parts up front, while a non-form request gives only the XML part.
 */
package archive;

import arc.http.HttpRequest;

import java.io.IOException;

/// This class is used to convert an HttpRequest into a sequence of parts. The parts
/// are streamed lazily.

public class XmlPartSequence implements PacketReader
{
  public XmlPartSequence(DescribedInputStream body, HttpRequest request, String streamId)
  {
    try
    {
      _attachmentName = null;
      _attachmentType = null;

      if (request.isFormContent())
      {
        _attachmentName = request.getParameter("attachment");
        if (_attachmentName != null)
        {
          _partCount++;
          _attachmentType = request.getParameter("attachment-type");
          if (_attachmentType == null)
            _attachmentType = "text/plain";
        }
        
        if (request.hasNextPart())
        {
          ++_partCount;
        }
      }

      // A body of Integer.MAX_VALUE bytes or more is refused; rethrow passes that checked
      // Exception out unchanged even though the constructor declares none.
      if (body.remaining() >= Integer.MAX_VALUE)
        throw new Exception("XML content is too big: " + body.remaining());

      _body = body;
      _request = request;
      _index = 0;
      _streamId = streamId;
      _transferEncoder = null;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  @Override
  public boolean isChunked()
  {
    return false;
  }
  
  @Override
  public void setChunked(boolean on)
  {
    
  }

  @Override
  public void close()
  {
  }

  @Override
  public boolean hasNext()
  {
    // Until the counted parts are used up, the request is not consulted; after that, each further
    // form part raises the count by one.
    if (_index < getPartCount())
      return true;
    else if (_request.isFormContent() && _request.hasNextPart())
    {
      ++_partCount;
      return true;
    }
    else
      return false;
  }
  
  @Override
  public int getPartCount()
  {
    return _partCount;
  }

  @Override
  public ContentStream next() throws IOException
  {
    if (_index >= getPartCount())
      return null;

    // The XML part and the attachment part are both tagged with the stream id.
    if (_index == 0)
    {
      _index++;
      ContentStream xml = new ContentStream(1, "text/xml", _body);
      xml.setTag(_streamId);
      return xml;
    }
    else if ((_index == 1) && (_attachmentName != null))
    {
      _index++;
      DescribedInputStream content = new StringInputStream(_attachmentName, _streamId);
      ContentStream attachment = new ContentStream(1, _attachmentType, content);
      attachment.setTag(_streamId);
      return attachment;
    }
    else
    {
      _index++;
      DescribedInputStream input = _request.nextPart();
      String contentType = input.getName3();
      // A part without a type is labelled content/unknown.
      if (contentType == null)
        contentType = "content/unknown";
      
      if (_transferEncoder != null)
        input = new ProgressInputStream(_transferEncoder, input, true);
      
      return new ContentStream(1, contentType, input);
    }
  }

  // Rethrows any throwable unchanged, checked ones included.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
    
  private DescribedInputStream _body;
  private String _attachmentName;
  private String _attachmentType;
  private HttpRequest _request;
  private int _index;
  private int _partCount = 1;
  private String _streamId;
  private ProgressListener _transferEncoder;
}
