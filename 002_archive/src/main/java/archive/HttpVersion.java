package archive;

/**
 * A class which represents what version of the HTTP protocol is supported.
 */
public class HttpVersion {
  /**
   * Set only by the constructor with no checks. "HTTP/1.1" gives major 1 and minor 1.
   */
  int major;
  int minor;

  public HttpVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }
}
