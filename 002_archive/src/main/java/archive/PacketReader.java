package archive;

import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;

/**
 * Callers loop on hasNext and next. The part count may grow while parts are read.
 */
public interface PacketReader
{
  int getPartCount();
  boolean hasNext();
  ContentStream next() throws ExInvalidDIMEFormat, IOException;
  void close() throws ExInvalidDIMEFormat, IOException;
  boolean isChunked();
  void setChunked(boolean on);

  /** Same as getPartCount. */
  default int getCount() { return getPartCount(); }

  /** Same as hasNext. */
  default boolean hasMore() { return hasNext(); }

  /** Same as next. */
  default ContentStream nextRecord() throws ExInvalidDIMEFormat, IOException { return next(); }

  /** Same as setChunked: the connection is closed once this reply has been read. */
  default void setCloseWhenDone(boolean on) { setChunked(on); }

  /** Same as isChunked: true when the connection closes after this reply. */
  default boolean isError() { return isChunked(); }
}
