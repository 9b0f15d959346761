/*
 * Sends only the first part of the list as a text/xml body, with Content-Length taken from that
 * part's length. A non-null tag is added as the charset, so the tag "UTF-8" gives "text/xml;
 * charset=UTF-8".
 */
package archive;

import java.io.IOException;

public class XmlResponse extends HttpResponse
{

  public XmlResponse(StreamList parts)
  {
    super(HttpResponse.OK);
    _parts = parts;
  }

  @Override
  protected void prepare()
  {
    ContentStream xml = _parts.get(0);
    addHeader("Content-Length", Long.toString(xml.getLength()));
    String contentType = "text/xml";
    if (xml.getTag() != null)
      contentType += "; charset=" + xml.getTag();
    addHeader("Content-Type", contentType);
  }

  @Override
  protected void writeBody(HttpWriter writer) throws IOException
  {
    _parts.get(0).writeTo(writer.getOutputStream(), null);
  }

  private StreamList _parts;
}
