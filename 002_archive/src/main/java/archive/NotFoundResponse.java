/*
 * Sends an HTML page with the NOT_FOUND status that names the requested URL; the code shown in the
 * text is taken from HttpResponse.NOT_FOUND.
 */
package archive;

public class NotFoundResponse extends StreamResponse
{
  public NotFoundResponse(String url)
  {
    super(HttpResponse.NOT_FOUND, new StringInputStream(buildNotFoundPage(url)), "text/html");
  }

  private static String buildNotFoundPage(String relativeUrl)
  {
    String url = relativeUrl;
    // The URL is escaped before it goes into the page; if escaping throws, the raw value is used.
    try {url = XmlStringWriter.escapeXml(relativeUrl);} catch (Throwable t) {}
    String ret = "<HTML><HEAD><TITLE>Page not found</TITLE><HEAD>" + 
        "<BODY  bgcolor=\"#ffffff\" leftmargin=\"16\" marginheight=\"16\" marginwidth=\"16\" topmargin=\"16\">" +
        "<p style=\"font-family: Arial,Helvetica,Geneva,Swiss,SunSans-Regular; color: #003388;" +
        "font-weight: bold;font-size: 18\">HTTP " + HttpResponse.NOT_FOUND.getCode() + " - Not Found:</p>" +
        "<p style=\"font-family: Arial,Helvetica,Geneva,Swiss,SunSans-Regular; color: #333355;" +
        "font-size: 14\">The url: " + url + " not found</P></BODY>";
    return ret;
  }
}
