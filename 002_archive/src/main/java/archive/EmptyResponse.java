/*
 * A status-only response: Content-Length is 0 and nothing is written as the body.
 */
package archive;

public class EmptyResponse extends HttpResponse
{
  public EmptyResponse(HttpStatus status)
  {
    super(status);
  }

  @Override
  protected void prepare()
  {
    addHeader("Content-Length", "0");
  }

  @Override
  protected void writeBody(HttpWriter writer)
  {
  }
}
