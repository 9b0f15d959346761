package archive;

/**
 * Holds a numeric HTTP status code with its message; for code 404 and message "Not Found",
 * toString gives "404: Not Found".
 */
public class HttpStatus
{
  public HttpStatus(int code, String message)
  {
    _code = code;
    _message = message;
  }
  
  @Override
  public String toString()
  {
    return getCode() + ": " + getMessage();
  }

  public int getCode()
  {
    return _code;
  }
  
  public String getMessage()
  {
    return _message;
  }

  private int _code;
  private String _message;
}
