package arc.xml.xpath;

/**
An XPath expression that could not be parsed: the message names the
expression and what is wrong with it.
*/
public class ExSyntaxError extends Exception
  {
  public ExSyntaxError(String path, String reason)
    {
    super("Syntax error in XPath '" + path + "': " + reason);
    }
  }
