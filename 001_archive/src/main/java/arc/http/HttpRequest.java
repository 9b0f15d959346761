package arc.http;

import archive.AbstractRequest;
import archive.AbstractStream;
import archive.AttributeParticle;
import archive.BoundedInputStream;
import archive.ChunkedInputReader;
import archive.ChunkedInputStream;
import archive.CountingInputStream;
import archive.ElementDefinition;
import archive.Marker3;
import archive.NameValuePair;
import archive.RequestOptions;
import archive.UriType;
import archive.UrlCodec;
import archive.XmlElement;
import arc.shell.Shell;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A HTTP Server request
 */
public class HttpRequest extends AbstractRequest {
private int type;
private int mode;

/** 
 * The method value.
 */
private String method;

private String rawUrl;

private String path;

public String getPath2() {
	return path;
}


@Override
public String toString() {
	return getPath2()+" "+formatVariables();
}



public String formatVariables() {
	
	if(variables == null) return "";
	
	String retval = "[";
	boolean first = true;
	for(Iterator i = this.variables.keySet().iterator();i.hasNext();) {
		String name = (String)i.next();
		String value = (String)variables.get(name);
		if(first) {
			first = false;
		} else {
			retval += ", ";
		}
		retval += name+"="+value;
	}
	return retval+"]";
}

/**
 * Create a new HttpRequest.
 */
public HttpRequest(
			 int type 
			,int mode
			,String method
			,String path 
			,RequestOptions ropt
			,Vector transformers
			,ChunkedInputReader reader 
			) throws MalformedURLException {
	// remainingLength starts at -1, meaning the Content-Length header has not yet been read.
	super(ropt,transformers);
	
	this.type		= type;
	this.mode		= mode;
	this.method = method;
	this.input = reader.getStream();
	this.remainingLength = -1;
	setUrl(path);
}


/**
 * Sets the URL of the request. The path is decoded and any query arguments
 * are processed into the parsed arguments and variables.
 */
public void setUrl(String s) throws MalformedURLException {
	this.rawUrl	=	s;
	if(s != null) {
		// Absolute URLs are relativized when the first :/ comes
		// before the args
		int firstRef = s.indexOf(":/");
		if(firstRef != -1) {
			int firstQ = s.indexOf('?');
			if(firstQ == -1 || firstRef < firstQ) {
				URL url		= new URL(s);
				s = url.getFile();
			}
		}
	
		int		i		= s.indexOf('?');
		Collection argPairs 	= null;
	
		if(i != -1) {
			String urlArgs = s.substring(i+1);
			s = s.substring(0,i);
			argPairs = UrlCodec.split(urlArgs,'&');
		}
		
		// Decode the path only after the query is split off, so that an encoded '?' or '&'
		// is not taken as a separator.
		s = UrlCodec.decode(s);
		
		// With no argument pairs, any earlier parsed arguments and variables are cleared.
		if((argPairs == null) || (argPairs.size() == 0)) {
			parsedArgs = null;
			variables	= null;
		} else {
			s = processUrlArguments(argPairs,s);
		}
	}
	this.path			= s;
}

/**
 * Return a boolean that indicates if there are more entities to read.
 */
public boolean hasNextEntity() {
	// Before the entities are read, the body is one stream sized by Content-Length or chunked; a length
	// of 0, or a missing header without chunked encoding, reports no entity.
	if(entityIndex == -1) {
		if(!readContentLength()) return currentEntity == null && "chunked".equalsIgnoreCase(getHeader("Transfer-Encoding"));
		if(remainingLength > 0) return true;
		return false;
	}
	if(entities == null) return false;
	if(entityIndex >= entities.size()) return false;
	return true;
}


/**
 * Returns the Content-Type header.
 */
public String getContentType() {
	return getHeader("Content-Type");
}

/**
 * Get the content length. Returns -1 if there is no value specified.
 */
public long getContentLength() {
	// A missing or unparsable header gives -1.
	String lengthValue = getHeader("Content-Length");
	if(lengthValue == null) return -1;
	long retval = -1;
	try {
		retval = Long.parseLong(lengthValue);
	} catch(Throwable t) {}
	return retval;
}

public String getContentCharset() {
	String contentType = getContentType();
	return parseCharset(contentType);
}

/**
 * Extract character set from content-type string.
 * @return null if not specified
 */
static public String parseCharset(String contentTypeString) {
	if(contentTypeString	== null) return null;
	// The value runs from just after "charset=" to the next ';' or to the end; "text/html;
	// charset=utf-8; x=1" gives "utf-8". Quotes and spaces are kept as they are.
	int i	= contentTypeString.indexOf("charset=");
	if(i == -1) return null;
	String value = contentTypeString.substring(i+8);
	int semiColon	= value.indexOf(';');
	if(semiColon != -1) {
		value	= value.substring(0,semiColon);
	}
	return value;
}

/**
 * Get the next entity. Returns null if there are no more entities. This method
 * is only finally accurate following a check that hasNextEntity()
 */
public AbstractStream nextEntity() {
	if(entityIndex == -1) {
		// If there is a body length, read a bounded entity
		if(readContentLength()) {
			if(remainingLength == 0) return null;
			long len = remainingLength;
			currentEntity = new BoundedInputStream(input,len);
			String contentType = getContentType();
			currentEntity.setName(contentType);
			// Subtracting the whole length leaves 0, so the next call returns null.
			remainingLength -= len;
			return currentEntity;
		}
		String transferEncoding = getHeader("Transfer-Encoding");
		if(transferEncoding == null) return null;
		if(!transferEncoding.equalsIgnoreCase("chunked")) return null;
		// A chunked stream is made once; later calls return null.
		if(currentEntity != null) return null;
		currentEntity	= new CountingInputStream(new ChunkedInputStream(input));
		String contentType = getContentType();
		currentEntity.setName(contentType);
		return currentEntity;
	}
	if(entities == null) return null;
	if(entityIndex >= entities.size()) return null;
	return (AbstractStream)entities.get(entityIndex++);
}

private boolean readContentLength() {
	if(remainingLength == -1) {
		String lengthString = getHeader("Content-Length");
		if(lengthString == null) return false;
		// A Content-Length that is not a number throws NumberFormatException here, whereas
		// getContentLength returns -1 for the same header.
		this.remainingLength = Long.parseLong(lengthString);
	}
	return true;
}

/**
 * Parse the XML format arguments
 */
private XmlElement parseXmlArgument(
			String name
		, String value
			) throws HttpRequest.ExXmlArgumentSyntax {
	if(value == null) return null; 

	try {
		XmlDoc xdoc = new XmlDoc();
		xdoc.parse(new StringReader(value));
		return xdoc.getDocument();
	} catch (Throwable t) {
		throw new HttpRequest.ExXmlArgumentSyntax(name,value,t.getMessage());
	}
}

/**
 * Parse the shell format arguments
 */
private XmlElement parseShellArgument(
			String name
		, String value
			) throws HttpRequest.ExShellArgumentSyntax {
	if(value == null) return null; 

	try {
		Vector bindTo = Shell.parse(value);
		// This check repeats the one above and never returns here.
		if(value == null) return null;
		XmlElement element = Shell.toElement(bindTo);
		return element;
	} catch (Throwable t) {
		throw new HttpRequest.ExShellArgumentSyntax(name,value,t.getMessage());
	}
	
}

private String processUrlArguments(Collection c,String s) {
	try {
	if((c == null) || (c.size() == 0)) return null;
	Iterator iter = c.iterator();
	while(iter.hasNext()) {
		NameValuePair p = (NameValuePair)iter.next();
		// ::sargs and ::xargs share parsedArgs, so only one of them may appear, and only once.
		if(p.getName().equalsIgnoreCase("::sargs")) {
			if(parsedArgs == null) {
				parsedArgs = parseShellArgument("::sargs",p.getValue());
			} else {
				throw new Exception("A ::sargs variable can only be set once.");
			}
		} else if(p.getName().equalsIgnoreCase("::xargs")) {
			if(parsedArgs == null) {
				parsedArgs = parseXmlArgument("::xargs",p.getValue());
			} else {
				throw new Exception("An ::xargs variable can only be set once.");
			}
		} else if(p.getName().equalsIgnoreCase("::response")) {
			responseKey = p.getValue();
			// The value "referrer" means the Referer header is used in its place.
			if(responseKey.equalsIgnoreCase("referrer")) {
				responseKey = getHeader("Referer");
			}
		} else if(p.getName().equalsIgnoreCase("::processor")) {
			// ::processor keeps the old path as variable "referrer" and returns its own value as
			// the new path.
			if(variables == null) variables = new HashMap(c.size());
			variables.put("referrer",s);
			s	=	p.getValue();
		} else if(p.getName().equalsIgnoreCase("::xvars")) {
			XmlElement e		= parseXmlArgument("::xvars",p.getValue());
			registerVariables("::xvars",p.getValue(),e);
		} else if(p.getName().equalsIgnoreCase("::svars")) {
			XmlElement e		= parseShellArgument("::svars",p.getValue());
			registerVariables("::svars",p.getValue(),e);
		} else {
			// Plain names are stored in lower case, and repeated names are joined as "a, b".
			if(variables == null) variables = new HashMap(c.size());
			String currentName = (String)p.getName();
			String currentValue = (String)variables.get(currentName.toLowerCase());		
			variables.put(currentName.toLowerCase(),joinValues(currentValue,p.getValue()));
		}
	}
	return s;
	} catch(Throwable t) {throw rethrow(t);}
	
}

private String joinValues(String value0,String value1) {
	if(value0 == null) return value1;
	return value0+", "+value1;
}

private void registerVariables(String vkey,String original,XmlElement e) throws HttpRequest.ExVarArgumentSyntax {
		try {
			variableDefinitions.addDocument(e);
			List children = e.getChildren();
			if(children 	== null) return;
			if(children.size() == 0) return;
			if(variables	== null) {
				variables = new HashMap(children.size());
			}
			for(int i = 0; i < children.size(); i++) {
				XmlElement child = (XmlElement)children.get(i);
				// Each child is keyed by its lower-cased name attribute; a later one replaces an
				// earlier one with the same name, including plain URL variables.
				variables.put(child.selectValue("@name").toLowerCase(),child.getNamespace());
			}
		} catch(Throwable t) { 
			throw new HttpRequest.ExVarArgumentSyntax(vkey,original,t.getMessage());
		}
}

/**
 * Rethrows any throwable without declaring it.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	// The cast is unchecked, so t is thrown as it is, checked or not.
	throw (T) t;
}

private XmlElement parsedArgs	= 	null;
private Map variables	=	null;

private String requestBody				= null;
private String protocol					= null;
private InetAddress address			= null;
private String encoding					= null;
private boolean closed					= false;
private boolean connected				= false;
private Marker3 headers				= null;
private InputStream input;
private long remainingLength;

/**
 * The message disposition for processor responses.
 */
private String responseKey			= null;


// Sequence pointers
/**
 * After reading the content body, this is the currently read entity.
 */
private AbstractStream currentEntity;
/**
 * The entities of the request, once they have been read.
 */
private Vector entities		= null;
/**
 * The index of the current entity or -1 if the entities have not been read.
 */
private int entityIndex		= -1;

/**
 * A variables definition document.
 */
static private XmlDocDefinition variableDefinitions = new XmlDocDefinition();

static {
	// The document takes zero or more "var" elements, each with one required name attribute.
	ElementDefinition eld =	new ElementDefinition("var",UriType.STRING,"A variable",0,Integer.MAX_VALUE);
	eld.addAttribute(new AttributeParticle("name",UriType.STRING,"The name of the variable",1));
	variableDefinitions.addChild(eld);
}

private List pendingEntries		= null;;
private List cachedEntries		= null;
}
