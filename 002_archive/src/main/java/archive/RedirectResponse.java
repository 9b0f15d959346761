/*
 * Sends MOVED_PERMANENTLY with a Location header and a short HTML body naming the target URL.
 */
package archive;

public class RedirectResponse extends StreamResponse
{

  public RedirectResponse(String url)
  {
    super(HttpResponse.MOVED_PERMANENTLY, null, "text/html");
    addHeader("Location", url);
    String data = "<HTML><BODY>Please redirect to the url " + url + "</BODY></HTML>";
    // setBody resets the mime type from the stream's getName3, replacing the text/html passed to
    // the constructor above.
    setBody(new StringInputStream(data));
  }

}
