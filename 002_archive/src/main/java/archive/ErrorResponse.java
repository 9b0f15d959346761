/*
 * Renders an error as an HTML page and sends it as a text/html stream response with the given
 * status. The Throwable form puts the exception's class name in the Error row and its full stack
 * trace in the Cause row. The String form shows only the message.
 */
package archive;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorResponse extends StreamResponse
{
  public ErrorResponse(HttpStatus status, String url, Throwable t)
  {
    super(status, new StringInputStream(buildErrorPage(url, t.getClass().getName(), stackTraceOf(t))), "text/html");
  }

  public ErrorResponse(HttpStatus status, String url, String error)
  {
    super(status, new StringInputStream(buildErrorPage(url, error, null)), "text/html");
  }

  private static String stackTraceOf(Throwable t)
  {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  private static String buildErrorPage(String url, String errorMsg, String trace)
  {
    String style = 
"<html><head><style> p { font-family: sans-serif; } td { font-family: sans-serif; font-size: 14 } pre { font-family: sans-serif; font-size: 14 } </style></head><body><table border=\"0\" style=\"width: 100%\"><tr>" +
"<td style=\"border: 4px solid #444444; width: 40; height: 40; font-size: 36; color: red; background: #aaaaaa; text-align: center\"><b>!</b></td><td style=\"font-size: 24; padding-left: 16; color: #666666\">Server Error</td></tr></table>";
    
    String ret = style + "<br/>";
    ret += "<table border=\"0\" style=\"width: 100%; border: 1px solid grey;\">";
    // The URL row appears only when a URL is given; if escaping throws, the URL is kept as it was.
    if (url != null)
    {
      try {url = XmlStringWriter.escapeXml(url);} catch (Throwable t) {}
      ret += "<tr><td valign=\"top\"><b>URL:</b></td><td>" + url + "</td></tr>";
    }
    ret += "<tr><td valign=\"top\"><b>Error:</b></td><td>" + errorMsg + "</td></tr>";
    // Only the Throwable constructor supplies a trace, so the Cause row appears only on that path,
    // with the trace escaped the same way as the URL.
    if (trace != null)
    {
      try {trace = XmlStringWriter.escapeXml(trace);} catch (Throwable t) {}
      ret += "<tr><td valign=\"top\"><b>Cause:</b></td><td><pre>" + trace + "</pre></td></tr></table>";
    }
    
    ret += "</body></html>";
    
    return ret;
  }
}
