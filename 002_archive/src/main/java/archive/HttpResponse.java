/*
 * Abstract HTTP response that writes itself through an HttpWriter. writeResponse first adds the
 * standard headers, then lets the subclass add its own in prepare(). It then writes the status
 * line, every header, one Set-Cookie line per parsed cookie, a blank line and the subclass body,
 * in that order. Headers live in the inherited HttpHeaders list, where a repeated name is joined
 * to the earlier value with a comma, so each call to writeResponse adds its standard headers once
 * more.
 */
package archive;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an HTTP response.
 */
public abstract class HttpResponse extends HttpHeaders {

  /**
   * Passed to the HttpHeaders constructor for every response; writeStatusLine builds the status
   * line text on its own.
   */
  public static HttpVersion HTTP_VERSION = new HttpVersion(1,1);
  
  private HttpStatus status;
  private boolean useCacheControl = true;
  private String cacheControl = "private";
  private Date lastModified;
  private String etag;
  /**
   * Static, so one value applies to every response; while it is null no Server header is written.
   */
  private static String serverName = null;
  
  /**
   * Each status pairs a code with the reason text that writeStatusLine prints after it, so
   * NOT_FOUND gives "HTTP/1.1 404 Not found".
   */
  public final static HttpStatus CONTINUE = new HttpStatus(100, "Continue");
  public final static HttpStatus SWITCHING_PROTOCOLS = new HttpStatus(101, "Switching protocols");
  public final static HttpStatus OK = new HttpStatus(200, "OK");
  public final static HttpStatus CREATED = new HttpStatus(201, "Created");
  public final static HttpStatus ACCEPTED = new HttpStatus(202, "Accepted");
  public final static HttpStatus NON_AUTHORITATIVE_INFORMATION = new HttpStatus(203, "Non-authoratative information");
  public final static HttpStatus NO_CONTENT = new HttpStatus(204, "No content");
  public final static HttpStatus RESET_CONTENT = new HttpStatus(205, "Reset content");
  public final static HttpStatus PARTIAL_CONTENT = new HttpStatus(206, "Partial content");
  public final static HttpStatus MULTIPLE_CHOICES = new HttpStatus(300, "Multiple choices");
  public final static HttpStatus MOVED_PERMANENTLY = new HttpStatus(301, "Moved permanently");
  public final static HttpStatus FOUND = new HttpStatus(302, "Object moved");
  public final static HttpStatus SEE_OTHER = new HttpStatus(303, "See other");
  public final static HttpStatus NOT_MODIFIED = new HttpStatus(304, "Not modified");
  public final static HttpStatus USE_PROXY = new HttpStatus(305, "Use proxy");
  public final static HttpStatus TEMPORARY_REDIRECT= new HttpStatus(307, "Temporary redirect");
  public final static HttpStatus BAD_REQUEST = new HttpStatus(400, "Bad request");
  public final static HttpStatus UNAUTHORIZED = new HttpStatus(401, "Authorization Required");
  public final static HttpStatus PAYMENT_REQUIRED = new HttpStatus(402, "Payment required");
  public final static HttpStatus FORBIDDEN = new HttpStatus(403, "Forbidden");
  public final static HttpStatus NOT_FOUND = new HttpStatus(404, "Not found");
  public final static HttpStatus METHOD_NOT_ALLOWED = new HttpStatus(405, "Method not allowed");
  public final static HttpStatus NOT_ACCEPTABLE = new HttpStatus(406, "Not acceptable");
  public final static HttpStatus PROXY_AUTHENTICATION_REQUIRED = new HttpStatus(407, "Proxy authentication required");
  public final static HttpStatus REQUEST_TIMEOUT = new HttpStatus(408, "Request timed out");
  public final static HttpStatus CONFLICT = new HttpStatus(409, "Conflict");
  public final static HttpStatus GONE = new HttpStatus(410, "Gone");
  public final static HttpStatus LENGTH_REQUIRED = new HttpStatus(411, "Length required");
  public final static HttpStatus PRECONDITION_FAILED = new HttpStatus(412, "Precondition failed");
  public final static HttpStatus REQUEST_ENTITY_TOO_LARGE = new HttpStatus(413, "Request entity too large");
  public final static HttpStatus REQUEST_URI_TOO_LARGE = new HttpStatus(414, "Request uri too large");
  public final static HttpStatus UNSUPPORTED_MEDIA_TYPE = new HttpStatus(415, "Unsupported media type");
  public final static HttpStatus REQUESTED_RANGE_NOT_SATISFIABLE = new HttpStatus(416, "Request range not satisfiable");
  public final static HttpStatus EXPECTATION_FAILED = new HttpStatus(417, "Expectation failed");
  public final static HttpStatus INTERNAL_SERVER_ERROR = new HttpStatus(500, "Internal server error");
  public final static HttpStatus NOT_IMPLEMENTED = new HttpStatus(501, "Not implemented");
  public final static HttpStatus BAD_GATEWAY = new HttpStatus(502, "Bad gateway");
  public final static HttpStatus SERVICE_UNAVAILABLE = new HttpStatus(503, "Service unavailable");
  public final static HttpStatus GATEWAY_TIMEOUT = new HttpStatus(504, "Gateway time-out");
  public final static HttpStatus HTTP_VERSION_NOT_SUPPORTED = new HttpStatus(505, "Version not supported");
  
  
  public final static HttpStatus MULTI_STATUS = new HttpStatus(207, "Multi-Status");
  public final static HttpStatus LOCKED = new HttpStatus(423, "Locked");

  /**
   * lastModified and etag start null, so no Last-Modified or ETag header is written unless they
   * are set.
   */
  public HttpResponse(HttpStatus status) {
    super(HTTP_VERSION);
    this.status = status;
    this.lastModified = null;
    this.etag = null;
  }

  @Override
  public String toString() {
    return getStatus().toString();
  }

  public HttpStatus getStatus() {
    return this.status;
  }
  
  public String getEtag() {
    return this.etag;
  }

  /**
   * Same as addHeader.
   */
  public void setHeader(String name, String value) {
    // Because addHeader appends, setHeader("X", "a") followed by setHeader("X", "b") yields "X:
    // a,b" rather than replacing the value.
    addHeader(name, value);
  }

  /**
   * Called when writing the response failed; releases what the response holds, as flush does.
   */
  public void abort()
    throws IOException
  {
    flush();
  }

  /**
   * Write the response to the stream.
   */
  public void writeResponse(HttpWriter writer)
    throws IOException
  {
    // Order matters. Standard headers come first, then prepare() so subclasses can add to them,
    // then status line, headers, cookies, the blank line and the body.
    Date now = new Date();
    
    if (useCacheControl) {
      addHeader("Cache-Control", this.cacheControl);      
    } else {
      //for servlet:  Cache-Control: no-store, no-cache, must-revalidate, max-age=0
      //for IE:     Expires: 0
      //for old web browsers:  Pragma: no-cache
      addHeader("Pragma", "no-cache");
      addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
      addHeader("Expires", "0");
    }
    if (HttpResponse.serverName != null) {
      addHeader("Server", HttpResponse.serverName );
    }
    // Uses the time taken at the start of writeResponse, formatted in GMT by HttpDate.
    addHeader("Date", HttpDate.format(now));
    if (this.lastModified != null) {
      addHeader("Last-Modified", HttpDate.format(this.lastModified));
    }
    String etag = getEtag();
    if ( etag != null ) {
      addHeader("ETag", etag);
    }

    // Runs after the standard headers so a subclass can read or extend them, and before
    // writeHeaders, since a header added after that point would not be written.
    prepare();
    
    // Write the status line
    writeStatusLine(writer);
    // The header list is not null here because Cache-Control and Date were added above;
    // getHeaderNames reads the list without a null check.
    writeHeaders(writer);

    // Takes cookies from this object's own Cookie header. Each cookie is written as its own
    // Set-Cookie line.
    CookieHeader cookies = getCookies();
    // With no Cookie header, parse receives null and returns a CookieHeader whose list is null, so
    // no Set-Cookie lines are written.
    if (cookies != null) {
      List cookieList = cookies.getCookies();
      if (cookieList != null) {
        for (Iterator iter = cookieList.iterator(); iter.hasNext();) {
          CookieSpec spec = (CookieSpec) iter.next();
          // For a cookie not named "mflux" the value is left out, giving e.g. "Set-Cookie: sid=;
          // Version=1 ; Max-Age=1800 ; Path=/".
          writer.writeLine("Set-Cookie: " + spec.toString());
        }
      }
    }

    // A null line writes only "\r\n", the empty line that ends the header block before the body.
    writer.writeLine((String)null);
    writeBody(writer);
    // Pushes the buffered PrintStream out to the underlying stream once the body is written.
    writer.flush();
  }

  protected abstract void prepare();
  protected abstract void writeBody(HttpWriter writer)
    throws IOException;

  private void writeStatusLine(HttpWriter writer) {
    // Example: code 404 with message "Not found" gives "HTTP/1.1 404 Not found"; a null message
    // gives "HTTP/1.1 404 unknown".
    String string = "HTTP/1.1 "+this.status.getCode()+" ";
    if (this.status.getMessage() == null) {
      string += "unknown";
    } else {
      string += this.status.getMessage();
    }
    writer.writeLine(string);
  }

  private void writeHeaders(HttpWriter writer) {
    Collection names = getHeaderNames();
    for (Iterator iter = names.iterator(); iter.hasNext();) {
      String name = (String) iter.next();      
      // getHeader matches names case-insensitively and returns the first match, which is the only
      // entry for that name because addHeader merges duplicates.
      String value = name + ": " + getHeader(name);
      writer.writeLine(value);
    }
  }
}
