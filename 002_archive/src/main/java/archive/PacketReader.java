package archive;

import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;

public interface PacketReader
{
  int getPartCount();
  boolean hasNext();
  ContentStream next() throws ExInvalidDIMEFormat, IOException;
  void close() throws ExInvalidDIMEFormat, IOException;
  boolean isChunked();
  void setChunked(boolean on);
}
