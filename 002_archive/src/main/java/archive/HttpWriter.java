package archive;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class HttpWriter extends HttpStream {

  private PrintStream out;

  /**
   * This class writes responses to the output stream.
   */
  public HttpWriter(OutputStream outputStream) {
    this(outputStream, 1024);
  }
  
  /**
   * This class writes responses to the output stream.
   */
  public HttpWriter(OutputStream outputStream, int sendBuffersize) {
    // PrintStream reports no IOException on print, and text is encoded with the platform default
    // charset. Output stays buffered until flush.
    this.out = new PrintStream(new NonClosingOutputStream(new BufferedOutputStream(outputStream, sendBuffersize)));
  }

  /**
   * Write a line of characters to the stream terminated by a "\r\n".
   */
  public void writeLine(String value) {
    // A null value writes a bare CRLF, which ends a header block.
    if (value != null) {
      out.print(value);
    }
    out.print('\r');
    out.print('\n');
  }

  public OutputStream getOutputStream() {
    return this.out;
  }

  /**
   * This method writes a string.
   */
  public void write(String string) {
    this.out.print(string);
  }

  /**
   * This method writes the remaining bytes of the stream.
   */
  public void writeBody(DescribedInputStream stream)
    throws IOException
  {
    // Copies exactly remaining() bytes, then flushes so the body is not left in the buffer.
    StreamUtils.copy(stream, this.out, stream.remaining());
    this.out.flush();
  }

  public void flush() {      
    out.flush();
  }

}
