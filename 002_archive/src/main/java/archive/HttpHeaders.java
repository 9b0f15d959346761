package archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class that represents the headers for a HTTP request or response.
 */
public class HttpHeaders {
  
  private HttpVersion version;
  /**
   * Null until the first header is added. Names are compared case-insensitively everywhere.
   */
  private List headers;
  private CookieHeader cookies;

  public HttpHeaders(HttpVersion version) {
    this.version = version;
    this.headers = null;
  }
  
  public HttpHeaders(HttpVersion version, List headers) {
    this.version = version;
    this.headers = headers;
  }
  
  public boolean hasHeader(String name) {
    if (this.headers == null) {
      return false;
    }
    for (int i = 0; i < this.headers.size(); i++) {
      NameValuePair2 pair = (NameValuePair2)this.headers.get(i);
      if (pair.getName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
  
  public String getHeader(String name) {
    if (this.headers == null) {
      return null;
    }
    for (int i = 0; i < this.headers.size(); i++) {
      NameValuePair2 pair = (NameValuePair2)this.headers.get(i);
      if (pair.getName().equalsIgnoreCase(name)) {
        return pair.getValue();
      }
    }
    return null;
  }
  
  /**
   * This adds a new header
   */
  public void addHeader(String name, String value) {
    // A repeated name is merged into the existing entry, keeping its first spelling and position.
    // "Accept: a" plus "accept: b" gives "Accept: a,b".
    if (this.headers == null) {
      this.headers = new ArrayList(8);
    }

    NameValuePair2 pair = null;

    // If a header with the same name has already been added, add on to the
    // existing header.
    for (int i = 0; i < this.headers.size(); i++) {
      NameValuePair2 oldPair = (NameValuePair2)this.headers.get(i);
      if (oldPair.getName().equalsIgnoreCase(name)) {
        pair = oldPair;
        break;
      }
    }

    if (pair == null) {
      pair = new NameValuePair2(name, value);
      this.headers.add(pair);
    } else {
      // Add the new value on, separating it from the existing one with a comma.
      pair.setValue(pair.getValue() + "," + value);
    }
  }

  /**
   * Requires at least one header, since headers is still null before the first addHeader.
   */
  public Collection getHeaderNames() {
    List names = new ArrayList(this.headers.size());
    for (int i = 0; i < this.headers.size(); i++) {
      NameValuePair2 pair = (NameValuePair2)this.headers.get(i);
      names.add(pair.getName());
    }
    return names;
  }
  
  /**
   * @return true iff the named header has a value equal to the specified value,
   *  or if the header has no value, and the specified value is null
   */ 
  public boolean headerEquals( String name, String value ) {
    // The name parameter is reused to hold the header's value. The comparison with value ignores
    // case.
    name = getHeader(name);
    if ( name == null ) {
      return (value == null);
    } else {
      return name.equalsIgnoreCase(value);
    }
  }

  /**
   * Returns the cookies parsed from the 'Cookie' header field. 
   */
  public CookieHeader getCookies() {
    // Parsed once and cached, so a Cookie header added later is not reflected.
    if (this.cookies == null) {
      this.cookies = CookieHeader.parse(getHeader("Cookie"));
    }
    return this.cookies;
  }
  
  public void flush()
    throws IOException
  {}

}
