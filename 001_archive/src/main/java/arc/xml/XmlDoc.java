package arc.xml;

import archive.EmptyResourceOpener;
import archive.PooledStringBuilder;
import archive.ResourceOpener;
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
import archive.XmlNode;

/**
 * Holds a parsed xml document and provides parsing and access services.
*/
public class XmlDoc
{
	public XmlDoc()
	{
		document = null;
		readOnly = false;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Sets the flag read by isReadOnly (the validating flag).
	 */
	public void setValidating(boolean flag)
	{
		readOnly = flag;
	}

	/**
	 * Read the supplied string into the xml document. Returns the document root on success.
	*/
	public XmlElement parseString(String xml)
	{
		return parse(new StringReader(xml));
	}

	/**
	 * Same as parseString.
	*/
	public XmlElement parse(String xml)
	{
		return parseString(xml);
	}

	/**
	 * Parse from a reader. Returns the document root on success.
	 * Throws on error, see parser for details.
	*/
	public XmlElement parse(Reader in)
	{
		try
		{
			document = null;
			XmlParser parser = borrowParser();

			try
			{
				document = parser.parse(in, this, entityResolver);
			}
			catch (Exception e)
			{
				if (e instanceof SAXParseException)
				{
					throw new XmlDoc.ExParseError(e.getMessage());
				}
				throw e;
			}
			finally
			{
				recycleParser(parser);
			}

			return document;
		}
		catch (Throwable t)
		{
			// checked exceptions propagate without being declared
			throw XmlDoc.<RuntimeException>rethrow(t);
		}
	}

	/**
	 * Returns the root element of the document - may be null.
	 */
	public XmlElement getDocument()
	{
		return document;
	}

	/**
	 * Same as getDocument.
	 */
	public XmlElement getRoot()
	{
		return getDocument();
	}

	/**
	 * Same as getDocument.
	 */
	public XmlElement root()
	{
		return getDocument();
	}

	/**
	 * Returns string content of xml. Returns "" if not set.
	 */
	public String toString()
	{
		if (document == null)
		{
			return "";
		}

		return document.toString();
	}

////////////////////////////////////////////////////////////////////////
//
// internal methods
//
////////////////////////////////////////////////////////////////////////
	
	/**
	 * Reuse parser allocations for better performance
	 */
	private static synchronized XmlParser borrowParser() throws ParserConfigurationException, SAXException
	{
		XmlParser parser = parserPool.isEmpty() ? new XmlParser() : (XmlParser) parserPool.pop();
		return parser;
	}

	private static synchronized void recycleParser(XmlParser parser)
	{
		parserPool.push(parser);
	}

	/**
	 * Reuse string buffer allocations for better performance
	 */
	private static synchronized PooledStringBuilder borrowBuffer()
	{
		PooledStringBuilder buff = bufferPool.isEmpty() ? new PooledStringBuilder() : (PooledStringBuilder) bufferPool.pop();
		return buff;
	}

	private static synchronized void recycleBuffer(PooledStringBuilder buff)
	{
		buff.reset();
		bufferPool.push(buff);
	}
	
	public static PooledStringBuilder takeBuffer()
	{
		return borrowBuffer();
	}
	
	public static void giveBuffer(PooledStringBuilder buff)
	{
		recycleBuffer(buff);
	}

	public static Map getCache()
	{
		return documentCache;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

////////////////////////////////////////////////////////////////////////
//
// internal state
//
////////////////////////////////////////////////////////////////////////

	private final static Map documentCache = new HashMap();
	private XmlElement document = null;
	private boolean readOnly = false;
	private ResourceOpener entityResolver = EmptyResourceOpener.INSTANCE;

////////////////////////////////////////////////////////////////////////
//
// temp pools
//
////////////////////////////////////////////////////////////////////////

	private static Stack parserPool = new Stack();
	private static Stack bufferPool = new Stack();

	/**
	 *  An exception thrown on an attempt to modify a read-only XML node.
	*/
	public static class ExReadOnly extends AssertionError
	  {
	  public ExReadOnly(XmlNode node)
	    {
	    // The message embeds the node path, so node must be non-null.
	    super("Attempt to modify read-only XML node: " + node.getPath());
	    }
	  }

	/**
	 *  An exception thrown when the XML text cannot be parsed.
	*/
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

	  /** The processing stage that failed, e.g. "xslt". */
	  public void setStage(String stage)
	    {
	    this.stage = stage;
	    }

	  /** Where in the input the failure was found. */
	  public void setLocation(String location)
	    {
	    this.location = location;
	    }

	  private String stage;
	  private String location;
	  }

	/**
	 *  An exception thrown for an element path that cannot be parsed.
	*/
	public static class ExInvalidPathSyntax extends Exception
	  {
	  public ExInvalidPathSyntax(String path, String reason)
	    {
	    super("Invalid path syntax '" + path + "': " + reason);
	    }
	  }
}
