/*
 * Parses a Cookie header value into CookieSpec objects kept in a list that is created on the first
 * addCookie and stays null until then. parse splits the value on ";", keeps each name=value piece,
 * skips pieces without "=", and expands the cookie named "mflux" into many pairs.
 */
package archive;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CookieHeader  {
  
  private List cookies;
  
  public List getCookies() {
    return this.cookies;
  }
  
  public void addCookie(CookieSpec cookie) {
    if (this.cookies == null) {
      this.cookies = new ArrayList();
    }
    this.cookies.add(cookie);
  }
  
  public static CookieHeader parse(String value) {
    CookieHeader header = new CookieHeader();
    if (value == null) {
      return header;
    }    
    StringTokenizer tokenizer = new StringTokenizer(value, ";");
    while (tokenizer.hasMoreTokens()) {
      String cookie = tokenizer.nextToken();
      // A piece ending in "=" loses that sign, so "a=" becomes "a" and is then skipped for lacking
      // "=", while "a=b=" keeps name "a" with value "b".
      if (cookie.endsWith("=")) {
        cookie = cookie.substring(0, cookie.length() - 1);
      }
      
      int index = cookie.indexOf('=');
      if (index == -1) {
        // If we can't parse it, don't bother
      } else {
        // Only the name is trimmed, which drops the space that follows each ";"; the value keeps
        // any spaces after its "=".
        String name = cookie.substring(0, index).trim();
        CookieSpec spec = new CookieSpec(name);
        
        if (name.equals("mflux")) {
          // Example: "mflux=k_7cv" decodes to "k|v" and gives one pair k=v; an odd number of
          // "|"-separated tokens makes the second nextToken throw NoSuchElementException.
          String decodedCookie = CookieSpec.decode(cookie.substring(index + 1));
          StringTokenizer pairTokenizer = new StringTokenizer(decodedCookie, "|");
          while (pairTokenizer.hasMoreTokens()) {
            String pairName = pairTokenizer.nextToken();
            String pairValue = pairTokenizer.nextToken();
            spec.addPair(new NameValuePair2(pairName, pairValue), true);
          }
        } else {
          String cookieValue = cookie.substring(index + 1);
          spec.addPair(new NameValuePair2(name, cookieValue), true);
        }
        header.addCookie(spec);
      }
    }
    return header;
  }  
}
