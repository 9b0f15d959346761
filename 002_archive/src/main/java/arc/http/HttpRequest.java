package arc.http;

import archive.AttributeParticle;
import archive.ChunkedInputStream;
import archive.CountingInputStream;
import archive.CountingNullOutputStream;
import archive.DescribedInputStream;
import archive.ElementDefinition;
import archive.HttpHeaders;
import archive.HttpVersion;
import archive.LimitedInputStream;
import archive.NameValuePair2;
import archive.ResponseStream;
import archive.Stub;
import archive.StreamUtils;
import archive.StringByteBuffer;
import archive.UriType;
import archive.UrlCodec;
import archive.XmlElement;
import arc.shell.ShellSyntax;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpRequest extends HttpHeaders {

    public HttpRequest(int port, int bufferSize, String method, String url, HttpVersion version, Vector headers, ResponseStream lines) throws MalformedURLException {
		super(version, headers);
	
		this.port = port;
		this.bufferSize = bufferSize;
	
		this.method = method;
	
		this.bodyStream = lines.getInput();
		// A value of -1 means the Content-Length header has not been read yet. hasContentLength
		// reads it once and caches it here.
		this.contentLength = -1;
	
		// This runs after super so that ::response=referrer can look up the Referer header.
		setUrl(url);
    }


    public int getPort() {
		return this.port;
    }


    // Consults Host, X-Forwarded-Host to obtain the host.
    // If both headers are missing, returns localhost
    // Strips the port value if present
    public String getHost() {
	
		String host = getHeader("X-Forwarded-Host");
		if (host == null) {
	    	host = getHeader("Host");
		}
	
		if (host == null) {
	    	host = "localhost";
		} else {
	    	int ndxColon = host.indexOf(':');
	    	if (ndxColon != -1) {
				host = host.substring(0, ndxColon);
	   	 	}
		}
	
		return host;
    }


    public boolean isSecure() {
		return this.secure;
    }


    // The scheme the request came in on: 2 for https, 1 for http.
    public int getScheme() {
		return this.secure ? 2 : 1;
    }


    public String getMethod() {
		return this.method;
    }

    /**
     * The decoded path without its query, which ::processor may replace. getUrl keeps the URL
     * exactly as received.
     */
    public String getPath2() {
		return this.path;
    }

    // Same as getPath2.
    public String getPath() {
		return getPath2();
    }

    /**
     * Raw URL exactly as received.
     */
    public String getUrl() {
		return this.url;
    }

    // Same as getUrl.
    public String getRequestUri() {
		return getUrl();
    }

    // Returns a concise representation of the request
    public String toString() {

		return getPath2()+" "+formatParameters();
    }


    // Returns the value of a named request parameter.

    public String getParameter(String key) {
	
		// Keys are stored in lower case, so the key must be given in lower case to match.
		if (parameters == null)
	    	return null;
	
		return (String) parameters.get(key);
    }

    // Formats the request parameters for display

    public String formatParameters() {
	
		if (parameters == null)
	    	return "";
	
		String str = "[";
	
		boolean bBlank = true;
	
		Set keys = parameters.keySet();
		Iterator iter = keys.iterator();
		// The order follows HashMap iteration, not the order in the query.
		while (iter.hasNext()) {
	    	String key = (String) iter.next();
	    	String value = (String) parameters.get(key);
		
	    	if (bBlank)
				bBlank = false;
	    	else
				str = str+", ";
		
	    	str = str+key+"="+value;
		}
	
		return str+']';
    }

    // Sets the url and extracts any parameters from the query string.
    // The resulting "path" is the path portion of the url, with any query parameters stripped out.

    public void setUrl(String url) throws MalformedURLException {
		// Set to initial URL (unless we change it later)
	
		this.url = url;
	
		if (url != null) {
	
	    	// Look to see if it's a standard url.
	    	// If so, we only keep the path and query portion and ignore the host, port etc.
	    	int ndx = url.indexOf(":/");
	    	if (ndx != -1) {
				int ndxQuestion = url.indexOf('?');
				if (ndxQuestion == -1 || ndx < ndxQuestion) {
		    		// There is a standard url.  So we parse it into components.
		    		url = new URL(url).getFile();
				}
	    	}
		
	    	// Extract any query string arguments into an array
	    	Collection queryString = null;
		
	    	ndx = url.indexOf('?');
	    	if (ndx != -1) {
				String strQuery = url.substring(ndx+1);
		
				url = url.substring(0, ndx);
		
				queryString = UrlCodec.split(strQuery, '&');
	    	}
		
	    	// Decode escape characters in the path if present
	    	url = UrlCodec.decode(url);
		
	    	// Process any meta parameters
	    	if (queryString == null || queryString.size() == 0) {
				this.argumentDoc = null;
				this.parameters = null;
	    	} else
				url = processMetaHeaders(queryString, url);
		}
	
		this.path = url;
    }

    /**
     * Before the first part is read, a positive Content-Length makes this true; without a
     * Content-Length, a chunked body not yet returned by nextPart makes it true. After a multipart
     * form is parsed, it walks the file parts.
     */
    public boolean hasNextPart() {
	
		if (this.partIndex == -1) {
	    	if (!hasContentLength())
	    		return this.currentPart == null && "chunked".equalsIgnoreCase(getHeader("Transfer-Encoding"));
			if (this.contentLength > 0) {
				return true;
			} else {
				return false;
			} 
		}
		
 		if (this.parts == null) {
			return false; 
		} else if (this.partIndex >= this.parts.size()) {
			return false;
		} else {
			return true;
		}
    }

    // Returns the Content-Type, or null if it does not exist
    public String getContentType() {
		return getHeader("Content-Type");
    }

    // Returns the Content-Length or -1 if one doesn't exist
    public long getContentLength() {
	
		// Both a missing value and a non-numeric value give -1.
		String strLength = getHeader("Content-Length");
		if (strLength == null)
	    	return -1;
	
		try {
	    	return Long.parseLong(strLength);
		} catch (Throwable th) {
	    	return -1;
		}
    }

    // Removes any parameters from the Content-Type.  Returns the basic type
    public static String stripParameters(String strType) {
	
		if (strType == null)
	    	return null;
	
		int ndx = strType.indexOf(';');
		if (ndx == -1)
	    	return strType;
	
		return strType.substring(0, ndx);
    }


    // Gets the character set from the Content-Type
    // If there is no character set, or the information is missing, returns
    // null.

    public String getCharset() {
		return extractCharset(getContentType());
    }


    // Same as getCharset.

    public String getContentCharset() {
		return getCharset();
    }


    /**
     * The search for "charset=" is case-sensitive. For example "text/html; charset=UTF-8; x=y"
     * gives "UTF-8", and 8 is the length of "charset=".
     */
    public static String extractCharset(String strContentType) {
	
		if (strContentType == null)
	    	return null;
	
		int ndx = strContentType.indexOf("charset=");
		if (ndx == -1)
	    	return null;
	
		String strCharset = strContentType.substring(ndx+8);
	
		ndx = strCharset.indexOf(';');
		if (ndx == -1)
	    	return strCharset;
	
		return strCharset.substring(0, ndx);
    }



    /**
     * Keys are compared ignoring case and the first match wins. Values keep any quotes, so
     * name="f" gives "f" with its quotes.
     */
    public static String getHeaderParameter(String strHeader, String strParameterKey) {

		StringTokenizer strTokenizer = new StringTokenizer(strHeader, ";");
		while (strTokenizer.hasMoreTokens()) {
	    	String strParameter = strTokenizer.nextToken().trim();
	
	    	int ndx = strParameter.indexOf('=');
	    	if (ndx != -1) {
				String strCurrentKey = strParameter.substring(0, ndx);
		
				if (strCurrentKey.equalsIgnoreCase(strParameterKey)) {
		    		return strParameter.substring(ndx+1);
				}
	    	}
		}
	
		return null;
    }


    // Returns the contents of the next part of the request.


	public DescribedInputStream nextPart() {

		if (this.partIndex == -1) {

	    	// The whole body becomes one stream capped at Content-Length. For example, with length
	    	// 42, contentLength drops to 0, so later hasNextPart calls return false and nextPart
	    	// returns null.
	    	if (hasContentLength()) {
				if (this.contentLength == 0)
	    	    	return null;
	    	    long length = this.contentLength;
	    	    this.currentPart = new LimitedInputStream(this.bodyStream, length);
	    	    String strContentType = getContentType();
	    	    this.currentPart.setName(strContentType);
	    	    this.contentLength -= length;
	    	    return this.currentPart;
			}

			String strEncoding = getHeader("Transfer-Encoding");
			if (strEncoding == null) {
		    	return null;
			} else if (!strEncoding.equalsIgnoreCase("chunked")) {
		    	return null;
			}
	
			// A chunked stream is made once; later calls return null.
			if (this.currentPart != null)
		    	return null;
			this.currentPart = new CountingInputStream(new ChunkedInputStream(this.bodyStream));
			String strContentType = getContentType();
			this.currentPart.setName(strContentType);
			return this.currentPart;
		}


		if (this.parts == null) {
	    	return null; 
		} else if (this.partIndex >= this.parts.size()) {
	    	return null;
		} 
		
		// partIndex is only at 0 or above after parseForm has read a multipart body.
		return (DescribedInputStream) this.parts.get(this.partIndex++);
    }


    // Returns true if and only if the content appears be form data
    public boolean isFormContent() {
	
		String contentType = getContentType();
		if (contentType == null) {
			return false;
		}
	
		if (stripParameters(contentType).trim().equalsIgnoreCase("application/x-www-form-urlencoded")) {
	    	return true;
		}
	
		if (contentType.toLowerCase().startsWith("multipart/form-data")) {
		    return true;
		}
	
		return false;
    }

    /**
     * Returns without reading the body unless the method is POST and the content is a form. Any
     * failure, including the exceptions thrown below, is rethrown unchanged as an unchecked
     * exception.
     */
    public void parseForm(int maxInMemorySize) {

		try {
			// Check it's a post request
			String method = getMethod();
			if (method.equalsIgnoreCase("post") == false) {
		    	return;
			}
		
			if (!isFormContent()) {
		    	return;
			}
		
			Collection formVariables;
		
			if (!hasNextPart()) {
		    	return;
		    }
			
			DescribedInputStream input = nextPart();
		
			String strContentType = getContentType();
			if (strContentType != null  &&  !stripParameters(strContentType).trim().equalsIgnoreCase("application/x-www-form-urlencoded")) {
		    	if (!strContentType.toLowerCase().startsWith("multipart/form-data")) {
					throw new Exception("Unsupported form data type "+strContentType);
				}
		
		    	// Extract the section marker
			    int ndx = strContentType.indexOf("boundary="); 
		    	if (ndx == -1) {
					throw new Exception("Missing boundary for multipart/form-data");
				}
			
		    	// Everything after "boundary=" is taken as the boundary, so it has to be the last
		    	// parameter.
		    	String strBoundary = strContentType.substring(ndx + "boundary=".length());
			
		    	MultipartFormInputStream inputForm = new MultipartFormInputStream(input, strBoundary, maxInMemorySize, input.remaining());
			
		    	formVariables = inputForm.getInMemoryParts();
			
		    	parts = inputForm.getFileParts();
			    // Switching partIndex off -1 makes hasNextPart and nextPart iterate over the file
			    // parts.
			    this.partIndex = 0;
			
			} else {
		    	long remaining = input.remaining();
		    	// The size is clamped to [0, maxInMemorySize]. A remaining count of -1 gives 0,
		    	// and 10 MB with a max of 65536 gives 65536.
		    	int initialSize = (int) Math.max(0L, Math.min(remaining, (long) Math.max(0, maxInMemorySize)));
		    	StringByteBuffer bodyBuffer = new StringByteBuffer(initialSize);
		    	StreamUtils.copy(input, bodyBuffer);
			
		    	formVariables = UrlCodec.split(bodyBuffer.decode(), '&');
			}
		
			this.path = processMetaHeaders(formVariables, this.path);
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
    }


	@Override
	public void flush() throws IOException {
	
		// Reading the rest of the current part leaves the shared body stream positioned past it.
		if (this.currentPart != null) {
		    StreamUtils.copy(this.currentPart, new CountingNullOutputStream());
		}
    }


    /**
     * Only the first call records anything. Later calls return the stored text. An X-Forwarded-For
     * value comes first, followed by the socket address after ", ".
     */
    public String setRemoteAddress(InetAddress addr, boolean aSecure, boolean aProxied) {
	
		if (this.remoteAddress == null) {
	    	this.remoteAddress = addr;
	    	this.secure = aSecure;
	    	this.proxied = aProxied;
	
	    	String strIp = getHeader("X-Forwarded-For");
	    	if (strIp == null) {
	        	this.remoteAddressText = addr.getHostAddress();
			} else {
		    	this.remoteAddressText = strIp+", "+addr.getHostAddress();
			}
		}
	
		return this.remoteAddressText;
    }

    // Records the socket's remote address, as setRemoteAddress does.
    public void setConnection(Socket socket, boolean aSecure, boolean aProxied) {
		setRemoteAddress(socket.getInetAddress(), aSecure, aProxied);
    }


    // Same as headerEquals.
    public boolean hasHeaderValue(String name, String value) {
		return headerEquals(name, value);
    }


    // Called once the response is written; reads what is left of the current part, as flush does.
    public void release() throws IOException {
		flush();
    }

    // Reads the Content-Length header once. Returns false if there is none.
    private boolean hasContentLength() {
	
		// Long.parseLong throws on a non-numeric header here, unlike getContentLength.
		if (this.contentLength == -1) {
	    	String strLength = getHeader("Content-Length");
	    	if (strLength == null)
				return false;
	
	    	this.contentLength = Long.parseLong(strLength);
		}
	
		return true;
    }

    private XmlElement parseXmlArgument(String name, String value) throws HttpRequest.ExXmlArgumentSyntax {
	
		if (value == null)
	    	return null;
	
		try {
	    	XmlDoc doc = new XmlDoc();
	    	doc.parse(new StringReader(value));
	    	return doc.root();
		} catch (Throwable th) {
	    	throw new HttpRequest.ExXmlArgumentSyntax(name, value, th.getMessage());
		}
    }

    private XmlElement parseShellArgument(String name, String value) throws HttpRequest.ExShellArgumentSyntax {
	
		if (value == null)
	    	return null;
	
		try {
	    	Vector tokens = ShellSyntax.parse(value);
	    	if (value == null)
				return null;
	
	    	return ShellSyntax.toElement(tokens);
		} catch (Throwable th) {
	    	throw new HttpRequest.ExShellArgumentSyntax(name, value, th.getMessage());
		}
    }

    // Handles the meta parameters (names starting with "::") and stores the others
    // as request parameters. Returns the path to use for the request.
    private String processMetaHeaders(Collection variables, String path) {
	
		try {
	    	if (variables == null || variables.size() == 0)
				return path;
	
	    	for (NameValuePair2 pair : (Collection<NameValuePair2>) variables) {
				if (pair.getName().equalsIgnoreCase("::sargs")) {
		    		if (this.argumentDoc == null) {
						this.argumentDoc = parseShellArgument("::sargs", pair.getValue());
						continue;
		    		}
		    		throw new Exception("A ::sargs variable can only be set once.");
				}
	
				if (pair.getName().equalsIgnoreCase("::xargs")) {
		    		if (this.argumentDoc == null) {
						this.argumentDoc = parseXmlArgument("::xargs", pair.getValue());
						continue;
		    		}
		    		throw new Exception("An ::xargs variable can only be set once.");
				}
	
				if (pair.getName().equalsIgnoreCase("::response")) {
		    		this.responseTarget = pair.getValue();
		    		// The literal value "referrer" is replaced by the Referer header, which may be
		    		// null.
		    		if (this.responseTarget.equalsIgnoreCase("referrer")) {
						this.responseTarget = getHeader("Referer");
		    		}
		    		continue;
				}
	
				if (pair.getName().equalsIgnoreCase("::processor")) {
		    		if (this.parameters == null) {
						this.parameters = new HashMap<>(variables.size());
		    		}
		    		// The current path is kept as the "referrer" parameter, and the ::processor
		    		// value becomes the path that is returned.
		    		this.parameters.put("referrer", path);
		    		path = pair.getValue();
		    		continue;
				}
	
				if (pair.getName().equalsIgnoreCase("::xvars")) {
		    		processVarArguments("::xvars", pair.getValue(), parseXmlArgument("::xvars", pair.getValue()));
		    		continue;
				}
	
				if (pair.getName().equalsIgnoreCase("::svars")) {
		    		processVarArguments("::svars", pair.getValue(), parseShellArgument("::svars", pair.getValue()));
		    		continue;
				}
	
				if (this.parameters == null) {
		    		this.parameters = new HashMap<>(variables.size());
				}
	
				String existing = (String) this.parameters.get(pair.getName().toLowerCase());
				// Repeated names are merged, so "a=1&a=2" stores "1, 2" under "a".
				this.parameters.put(pair.getName().toLowerCase(), appendValue(existing, pair.getValue()));
	    	}
	
	    	return path;
		} catch (Throwable th) {
	    	throw sneakyThrow(th);
		}
    }

    // Joins repeated parameter values with a comma
    private String appendValue(String existing, String value) {
	
		if (existing == null)
	    	return value;
	
		return existing+", "+value;
    }

    private void processVarArguments(String name, String value, XmlElement doc) throws HttpRequest.ExVarArgumentSyntax {
	
		try {
	    	xmlDefinition.validate(doc);
	
	    	List vars = doc.elements();
	    	if (vars == null || vars.size() == 0)
				return;
	
	    	if (this.parameters == null) {
				this.parameters = new HashMap<>(vars.size());
	    	}
	
	    	for (int i = 0; i < vars.size(); i++) {
				XmlElement var = (XmlElement) vars.get(i);
				this.parameters.put(var.valueOf("@name").toLowerCase(), var.value());
	    	}
		} catch (Throwable th) {
	    	throw new HttpRequest.ExVarArgumentSyntax(name, value, th.getMessage());
		}
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The declared return type lets callers write "throw sneakyThrow(th)". The cast to T is
		// unchecked, so the original throwable propagates as it is.
		throw (T) thrown;
    }

    private int port;
    private int bufferSize;

    private String method;

    private String url;

    private String path;


    private XmlElement argumentDoc = null;
    private Map parameters = null;

    private String referrerCopy = null;

    private String alias = null;
    private InetAddress remoteAddress = null;
    private String remoteAddressText = null;
    private boolean secure = false;
    private boolean proxied = false;
    private Stub parserCache = null;

    private InputStream bodyStream;
    private long contentLength;

    private String responseTarget = null;

    private DescribedInputStream currentPart = null;

    private Vector parts = null;
    private int partIndex = -1;

    private List pending = null;
    private List extraList = null;

    // Specifies what the XML should look like.
    // This is used to check the ::xvars and ::svars meta parameters
    private static XmlDocDefinition xmlDefinition;
	
    static {
		xmlDefinition = new XmlDocDefinition();
	
		// The var element is declared with the bounds 0 and Integer.MAX_VALUE.
		ElementDefinition namespaceMapper = new ElementDefinition("var", UriType.DEFAULT, "A variable", 0, Integer.MAX_VALUE);
	
		AttributeParticle formatter = new AttributeParticle("name", UriType.DEFAULT, "The name of the variable", 1);
		namespaceMapper.addFormatter(formatter);
	
		xmlDefinition.addChild(namespaceMapper);
    }

    public static class ExShellArgumentSyntax extends Exception {

    	/**
    	 * The message carries the raw argument value and the cause text.
    	 */
    	public ExShellArgumentSyntax(String name, String value, String cause) {
    		super("Error in URL arguments. Expected valid shell syntax for argument named, '" + name + "'. Found: '" + value + "': Cause: "
    				+ cause);
    	}
    }

    /**
     * Signals an ::xargs or ::xvars value that is not valid XML.
     */
    public static class ExXmlArgumentSyntax extends Exception {

    	/**
    	 * The message carries the raw argument value and the cause text.
    	 */
    	public ExXmlArgumentSyntax(String name, String value, String cause) {
    		super("Error in URL arguments. Expected valid XML for argument named, '" + name + "'. Found: '" + value + "': Cause: "
    				+ cause);
    	}
    }

    /**
     * Signals an ::xvars or ::svars value whose variable definitions are not valid.
     */
    public static class ExVarArgumentSyntax extends Exception {

    	/**
    	 * The message carries the raw argument value and the cause text.
    	 */
    	public ExVarArgumentSyntax(String name, String value, String cause) {
    		super("Error in URL arguments. Expected valid variable definitions for argument named, '" + name + "'. Found: '" + value + "': Cause: "
    				+ cause);
    	}
    }
}
