package arc.xml;

import archive.EmptyStreamProvider;
import archive.PooledStringBuilder;
import archive.StreamResolver;
import archive.XmlElement;
import archive.XmlParser;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import archive.Identifiable;

/**
Parses an XML file into an in-memory data model.

This class is a convenience wrapper around the more primitive
XmlParser class.  Parsers and buffers are pooled between uses.

@see XmlParser
*/
public class XmlDoc
  {
  /**
   * One process-wide map with no synchronization of its own; callers sharing it across threads
   * must lock it themselves.
   */
  private static final Map cache = new HashMap();
  private XmlElement root = null;
  private boolean validating = false;
  private StreamResolver options = EmptyStreamProvider.INSTANCE;

  /**
   * Shared by every XmlDoc in the JVM; access goes only through the synchronized helpers below, so
   * pooled items are handed to one thread at a time.
   */
  private static Stack parserPool = new Stack();
  private static Stack bufferPool = new Stack();

/**
Default constructor.
*/
  public XmlDoc()
    {
    root = null;
    validating = false;
    }


/**
Returns true if this parser validates against the DTD, else false.

@return a boolean indicating whether the parser will validate
*/
  public boolean isValidating()
    {
    return validating;
    }


/**
Tells if the parser will validate the XML file against the DTD

@param flag whether the parser will validate
*/
  public void setValidating(boolean flag)
    {
    validating = flag;
    }


/**
Parses the given data and return an XmlElement instance.  After
data is successfully parsed, the getRoot() method will also return
an XmlElement instance.<p>

@param data String containing XML data
@return an XmlElement containing the data or null if nothing could be parsed
*/
  public XmlElement parse(String data)
    {
    StringReader r = new StringReader(data);
    return parse(r);
    }


/**
Parses the given data and return an XmlElement instance.  After
data is successfully parsed, the getRoot() method will also return
an XmlElement instance.<p>

@param reader Reader containing XML data
@return an XmlElement containing the data or null if nothing could be parsed
@exception XmlDoc.ExParseError
*/
  public XmlElement parse(Reader reader)
    {
    try
      {
      // Cleared first so a failed parse leaves getRoot() returning null rather than the previous
      // document.
      root = null;
      XmlParser parser = acquireParser();
      try
        {
        // Passes this document as context along with the stream resolver, which is always the
        // empty provider unless changed elsewhere.
        root = parser.parse(reader, this, options);
        }
      catch (SAXParseException ex)
        {
        throw new XmlDoc.ExParseError(ex.getMessage());
        }
      finally
        {
        // The parser goes back to the pool on success and on every failure, so an exception never
        // leaks a pooled instance.
        releaseParser(parser);
        }    

      return root;
      }
    catch (Throwable ex)
      {
      // Checked exceptions from the parser pass through undeclared.
      throw sneakyThrow(ex);
      }
    }


/**
Returns the parsed XML file that has been parsed sucessfully
and stored in memory.

@return an XmlElement instance of the most recently parsed XML file,
or null if no XML file has been successfully parsed
*/
  public XmlElement getRoot()
    {
    return root;
    }


/**
Returns the in-memory XML document in String form.

@return the in-memory document in XML form
*/
  public String toString()
    {
    if (root == null) return "";
    return root.toString();
    }



/**
 * Reuses a released parser when one exists; the pool grows to the largest number of parses that
 * have run at once.
 */
private static synchronized XmlParser acquireParser()
  throws ParserConfigurationException, SAXException
  {
  XmlParser p;
  if (parserPool.isEmpty())
    {
    p = new XmlParser();
    }
  else
    {
    p = (XmlParser) parserPool.pop();
    }
  return p;
  }


private static synchronized void releaseParser(XmlParser p)
  {
  parserPool.push(p);
  }


private static synchronized PooledStringBuilder popBuffer()
  {
  PooledStringBuilder b;
  if (bufferPool.isEmpty())
    {
    b = new PooledStringBuilder();
    }
  else
    {
    b = (PooledStringBuilder) bufferPool.pop();
    }
  return b;
  }


/**
 * Resets before pooling so the next borrower always receives an empty buffer.
 */
private static synchronized void pushBuffer(PooledStringBuilder b)
  {
  b.reset();
  bufferPool.push(b);
  }


/**
 * Casting to a type variable erases to Throwable, which lets checked exceptions escape without a
 * throws clause; the return type only lets callers write "throw sneakyThrow(ex)".
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
  throws T
  {
  throw (T) thrown;
  }



/* -------------- STATIC INTERFACE ------------------ */

/**
Takes a buffer from the shared pool, creating one if the pool is empty.
*/
  public static PooledStringBuilder borrowBuffer()
    {
    return popBuffer();
    }


/**
Resets the buffer and returns it to the shared pool.
*/
  public static void releaseBuffer(PooledStringBuilder b)
    {
    pushBuffer(b);
    }


/**
Obtains an instance of the Map that can be used to store an
arbitrary cache of items for this JVM.

@return a Map instance
*/
  public static Map getCache()
    {
    return cache;
    }
  

    public static class ExReadOnly extends AssertionError
    {
    	public ExReadOnly(Identifiable node)
    	{
    		super("Attempt to modify read-only XML node: " + node.getLocalName());
    	}
    }

    public static class ExParseError extends Exception
    {
    	public ExParseError(String message)
    	{
    		super(message);
    	}

    	public ExParseError(String message, Throwable cause)
    	{
    		super(message, cause);
    	}

    	public void setStage(String stage)
    	{
    		this.stage = stage;
    	}

    	public void setLocation(String location)
    	{
    		this.location = location;
    	}

    	private String stage;
    	private String location;
    }
}
