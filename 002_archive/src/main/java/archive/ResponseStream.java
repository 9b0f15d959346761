package archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class extends an http stream allowing you to read http requests or responses a
 * line at a time, while still leaving the stream intact so that the content body can
 * be read using the raw input stream.
 */
public class ResponseStream extends HttpStream {
  /**
   * Reads head lines byte by byte through a 512-byte buffer, leaving the body unread on
   * getInput().
   */
  private InputStream stream;
  private StringBuffer line;
  private boolean inline;
  private int pos;
  private StringBuffer value;

  /**
   * This class reads requests from the input stream.
   */
  public ResponseStream(InputStream rawStream) {
    InputStream inputStream = new BufferedInputStream(rawStream, 512);
    this.stream = new DelegatingInputStream(inputStream);
    this.line = new StringBuffer();
    // inline false means readRawLine has put a char in the buffer that nextLine must keep.
    this.inline = true;
    this.pos = 0;
    this.value = new StringBuffer();
  }

  /**
   * Returns the underlying input stream, from which a content body can be read.
   */
  public InputStream getInput() {
    return this.stream;
  }

  /**
   * This method skips leading empty lines and keeps the first character read
   * in the line buffer for the next call to nextLine().
   */
  public void readRawLine()
    throws IOException
  {
    // Reset the buffer
    this.line.setLength(0);

    // Skip "\r\n" pairs until some other character turns up
    int next;
    // Blank CRLF lines are skipped. The first other byte is kept, and a CR followed by something
    // other than LF keeps both.
    do {
      int i = this.stream.read();
      if (i != '\r') {
        this.line.append((char)i);
        this.inline = false;
        return;
      }
      next = this.stream.read();
    } while (next == '\n');

    this.line.append('\r');
    this.line.append((char)next);
    this.inline = false;
  }

  /**
   * This method reads a new line from the stream. It returns false if the stream is already
   * at end of file.
   */
  public boolean nextLine()
    throws IOException
  {
    // Empty the buffer
    if (this.inline) {
      // The buffer is cleared only on a normal call. After readRawLine the flag is reset so the
      // next call clears again.
      this.line.setLength(0);
    } else {
      this.inline = true;
    }
    // Note that we reset the position and read the next line
    this.pos = 0;
    return readLine(this.stream, this.line);
  }

  /**
   * Each byte is cast to a char, so only single-byte text survives. A CR not followed by LF is
   * dropped together with the byte after it.
   */
  public static boolean readLine(InputStream stream, StringBuffer buf) throws IOException {
    boolean line = true;
    while (line) {
      int i = stream.read();
      if (i==-1) {
        return false;
      }
      switch (i) {
      case '\n':
        line = false;
        break;

      case '\r':
        // check for "\r\n"
        if (stream.read()=='\n') {
          line = false;
        }
        break;

      default:
        buf.append((char)i);
        break;
      }
    }
    
    // An empty line also returns false, which is how readHeaders stops at the blank line.
    if (buf.length()==0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * This method returns the next token.
   */
  public String nextToken() {
    parseLine(false);
    if (this.value.length() == 0) {
      // We've exhausted the line
      return null;
    } else {
      return this.value.toString();
    }
  }

  /**
   * This method returns the remainder of the string (with all the white
   * space intact).
   */
  public String nextValue() {
    parseLine(true);
    if (this.value.length() == 0) {
      // We've exhausted the line
      return null;
    } else {
      return this.value.toString();
    }
  }

  /**
   * Skips leading spaces, then collects up to a space or a CR. With preserveSpace, spaces stay in
   * the value. pos is left after the terminator, so "GET /a HTTP/1.1" yields "GET", "/a",
   * "HTTP/1.1".
   */
  private void parseLine(boolean preserveSpace) {
    char c;
    this.value.setLength(0);
    
    if (this.pos == this.line.length()) {
      // We've exhausted the line. We don't return a token but we
      // shouldn't throw an ArrayOutOfBounds exception either.
      return; 
    }

    // Skip initial spaces
    for (boolean skipping = true; skipping;) {
      if (this.pos == this.line.length()) {
        // We've exhausted the line. We don't return a token but we
        // shouldn't throw an ArrayOutOfBounds exception either.
        return ;
      }
      c = this.line.charAt(this.pos);
      switch (c) {
      case ' ':
        // skip spaces
        this.pos++;
        break;

      default:
        skipping = false;
        break;
      }
    }

    for (boolean parsing = true; parsing;) {
      if (this.pos == this.line.length()) {
        // We've exhausted the line. We don't return a token but we
        // shouldn't throw an ArrayOutOfBounds exception either.
        return ;
      }
      c = this.line.charAt(this.pos);

      switch (c) {
      case ' ':
        this.pos++;
        if (preserveSpace) {
          this.value.append(c);
        } else {
          parsing = false;
        }
        break;

      case '\r':
        pos++;
        parsing = false;
        break;

      default:
        pos++;
        this.value.append(c);
        break;
      }
    }
  }
}
