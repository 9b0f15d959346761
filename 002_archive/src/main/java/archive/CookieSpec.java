package archive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A named cookie holding name/value pairs, rendered by toString as a Set-Cookie value with a
 * 30-minute Max-Age and path "/".
 */
public class CookieSpec {
  
  private String name;
  private String path;
  private int maxAge;
  private Collection pairs;  
  
  public CookieSpec(String name) {
    this.name = name;
    this.pairs = null;
    this.maxAge = 30 * 60;
    this.path = "/";
  }
  
  public String getName() {
    return this.name;
  }

  /**
   * Pairs are matched by name. On a match, overwrite replaces the value in place and keeps the
   * pair's position; otherwise the first value stays.
   */
  public void addPair(NameValuePair2 pair, boolean overwrite) {    
    if (this.pairs == null) {
      this.pairs = new ArrayList();
    }
    boolean found = false;
    for (Iterator iter = this.pairs.iterator(); iter.hasNext();) {
      NameValuePair2 oldPair = (NameValuePair2) iter.next();
      if (oldPair.getName().equals(pair.getName())) {      
        found = true;
        if (overwrite) {
          oldPair.setValue(pair.getValue());
        }
        break;
      }      
    }
    if (!found) {
      this.pairs.add(pair);
    }
  }
  
  @Override
  public String toString() {
    String value = "";
    if (this.pairs != null) {
      boolean first = true;      
      for (Iterator iter = this.pairs.iterator(); iter.hasNext();) {
        NameValuePair2 pair = (NameValuePair2) iter.next();
        // Pairs with a null value are left out. The rest are joined with "|", so a=1 and b=2 give
        // "a|1|b|2".
        if (pair.getValue() != null) {
          if (first) {
            first = false;
          } else {
            value = value + "|";
          }
          value = value + pair.getName() + "|" + pair.getValue();          
        }
      }
    }
    
    // Only the "mflux" cookie carries its pairs as the value
    String string = getName() + "=";
    if (this.name.equals("mflux")) {
      string = string + encode(value);
    }
    return string + "; Version=1 ; Max-Age=" + this.maxAge + " ; Path=" + path;
  }
  
  /**
   * Letters and digits are copied as they are. Any other char becomes "_" plus its lowercase hex
   * code in two digits, so "|" becomes "_7c"; chars above 0xff become "_u" plus four hex digits.
   */
  protected static String encode(String value) {
    PooledStringBuilder pooledString = StringBufferPool.acquire(value.length() * 2);
    try {
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (Character.isLetterOrDigit(c)) {
          pooledString.append(c);
        } else {
          pooledString.append("_");
          String hex = Integer.toString(c, 16);
          if (c > 0xff) {
            pooledString.append("u");
            hex = "000".substring(hex.length() - 1) + hex;
          } else if (c < 0x10) {
            hex = "0" + hex;
          }
          pooledString.append(hex);
        }
      }
      return pooledString.toString();
    } finally {
      StringBufferPool.release(pooledString);
    }
  }
  
  /**
   * Each "_" consumes the two chars after it as hex, or "u" and the four chars after that as hex.
   * A "_" within the last two chars throws StringIndexOutOfBoundsException.
   */
  protected static String decode(String value) {
    PooledStringBuilder pooledString = StringBufferPool.acquire(value.length() * 2);
    try {
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        switch (c) {
        case '_':
          // It's an escape
          if (value.charAt(i + 1) == 'u') {
            c = (char) Integer.parseInt(value.substring(i + 2, i + 6), 16);
            i += 5;
            break;
          }
          String hexString = value.substring(i + 1, i + 3);
          c = (char) Integer.parseInt(hexString, 16);
          i += 2;
          break;
        }
        pooledString.append(c);
      }
      return pooledString.toString();
    } finally {
      StringBufferPool.release(pooledString);
    }
  }  
}
