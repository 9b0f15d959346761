package archive;

/**
 * An interim response (such as 100 Continue): the status line and headers, with no body and no
 * Content-Length.
 */
public class ContinueResponse extends HttpResponse
{
  public ContinueResponse(HttpStatus status)
  {
    super(status);
  }

  /**
   * Left empty so that no Content-Length is set for an interim response.
   */
  @Override
  protected void prepare()
  {
  }

  @Override
  protected void writeBody(HttpWriter writer)
  {
  }
}
