/*
 * Reads HTTP messages from a ResponseStream. readRequest parses a request line and headers into an
 * HttpRequest. readResponse parses a status line and headers and returns them as an HttpRequest
 * for status 200; for any other code it throws, reading the body into the error first. Both skip
 * blank lines before the first line and read headers up to the empty line that ends them, and
 * rethrow lets checked exceptions pass out unchanged.
 */
package archive;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ResponseDrainer {

  public static HttpRequest readRequest(int serverPort, int socketBufferSize, ResponseStream stream)
    throws IOException
    {
    // readRawLine skips leading "\r\n" pairs and keeps the first other char in the line buffer, so
    // nextLine continues that line instead of losing its first character.
    stream.readRawLine();
    if (!stream.nextLine()) {
      // The stream is closed
      return null;
    }

    String method = stream.nextToken();
    if (method == null) {
      throw new EOFException();
    }
    String uri = stream.nextToken();
    // Example: "GET /a HTTP/1.1" gives method "GET", uri "/a" and version token "HTTP/1.1"; a
    // missing version token makes parseVersion throw EOFException.
    String versionString = stream.nextToken();
    if (uri == null) {
      throw new EOFException();
    }
    HttpVersion version = parseVersion(versionString);
    Vector headers = readHeaders(stream);
    return new HttpRequest(serverPort, socketBufferSize, method, uri, version, headers, stream);
  }

  public static HttpRequest readResponse(ResponseStream stream) {
    try {
      stream.readRawLine();
      if (!stream.nextLine()) {
        // The stream is closed
        return null;
      }

      String versionString = stream.nextToken();
      String codeString = stream.nextToken();
      // nextValue keeps inner spaces, so "HTTP/1.1 404 Not Found" gives code "404" and message
      // "Not Found".
      String message = stream.nextValue();
      HttpVersion version = parseVersion(versionString);

      if (codeString == null) {
        throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': "+
          "missing status code.");
      }

      if (message == null) {
        throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': "+
          "missing status value.");
      }

      int code;
      try {
        code = Integer.parseInt(codeString);
      } catch (Throwable ex) {
        throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': "+
          "status code is not an integer. Found '"+codeString+"'");
      }
      Vector headers = readHeaders(stream);
      HttpRequest request = new HttpRequest(0, 0, null, null, version, headers, stream);

      // Only 200 returns the request; 407 and every other code throw, so a caller sees success
      // only as a return value.
      switch (code) {
      case 200:
        // success, do nothing
        break;

      case 407:
        throw new Http.ExProxyAuthenticationRequired(message);

      default:
        // client/server error, return whatever content the server sent
        String body = readBody(request, stream);
        throw new Http.ExError(Integer.parseInt(codeString), message, body);
      }

      return request;
    } catch (Throwable ex) {
      // Catching Throwable and passing it to rethrow lets the checked exceptions above leave this
      // method, which declares none.
      throw rethrow(ex);
    }
  }

  private static String readBody(HttpRequest request, ResponseStream targetStream) throws IOException {
    // Without a content length or a content type, null is returned and the body is left unread in
    // the stream.
    if (request.getContentLength() == -1) {
      return null;
    }
    
    if (request.getContentType() == null)
    {
    	return null;
    }

    BufferedReader reader;
    String charset = request.getCharset();
    if (charset == null) {
      // LimitedInputStream caps reading at the content length, so the reader stops at the end of
      // the body; with no charset the platform default is used.
      reader = new BufferedReader(new InputStreamReader(
          new LimitedInputStream(targetStream.getInput(), request.getContentLength())
      ));
    } else {
      reader = new BufferedReader(new InputStreamReader(
          new LimitedInputStream(targetStream.getInput(), request.getContentLength()), charset
      ));
    }

    StringBuffer buffer = new StringBuffer();
    String line = reader.readLine();
    while (line != null) {
      // readLine drops line terminators, so a body of "a\r\nb" comes back as "ab".
      buffer.append(line);
      line = reader.readLine();
    }
    return buffer.toString();
  }

  private static HttpVersion parseVersion(String versionString) {
    try {
      if (versionString == null) {
        throw new EOFException();
      }
      
      // Example: "HTTP/1.1" has "/" at index 4, leaving "1.1", whose "." at index 1 gives major 1
      // and minor 1; a part that is not a number makes parseInt throw NumberFormatException.
      int index = versionString.lastIndexOf('/');
      if (index==-1) {
        throw new Exception("Expected HTTP version token. Found '"+versionString+"'");
      }

      String versionValue = versionString.substring(index + 1);
      index = versionValue.indexOf('.');
      if (index==-1) {
        throw new Exception("Expected HTTP version token. Found '"+versionValue+"'");
      }
      
      return new HttpVersion(
          Integer.parseInt(versionValue.substring(0, index)),
          Integer.parseInt(versionValue.substring(index + 1))
      );
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  private static Vector readHeaders(ResponseStream stream) throws IOException {
    Vector headers = null;
    // nextLine returns false on an empty line or at end of stream, so the loop stops at the blank
    // line after the headers; with no header lines the method returns null.
    while (stream.nextLine()) {
      String name = stream.nextToken();
      String rest = null;
      int i = name.indexOf(':');
      if (i == -1) {
        // The colon is a separate token; skip it
        stream.nextToken();
      } else {
        // Example: "Range:bytes=0-9" arrives as one token, so name is "Range", rest is
        // "bytes=0-9", and with nothing after it value becomes rest; "Range: bytes=0-9" gives an
        // empty rest and value "bytes=0-9" from nextValue.
        rest = name.substring(i + 1);
        name = name.substring(0, i);
      }
      String value = stream.nextValue();
      if (rest != null && rest.length() > 0) {
        value = value == null ? rest : rest + " " + value;
      }
      if (headers == null) {
        headers = new Vector(8);
      }

      headers.add(new NameValuePair2(name, value));
    }
    return headers;
  }

  // Throws any exception without having to declare it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so the original Throwable is thrown as it
    // is and no RuntimeException is ever returned; callers write "throw rethrow(ex)" only to
    // satisfy the compiler.
    throw (T) thrown;
  }

}
