/*
 * Reads big-endian numbers from a DataInputStream one byte at a time, masking each byte to 0..255
 * before shifting it into place. readMagic and readVersion reuse readLong and readInt, so they
 * consume 12 bytes between them.
 */
package archive;

import java.io.DataInputStream;
import java.io.IOException;

public class HeaderCodec
{
  public static int readUnsignedShort(DataInputStream reader) throws IOException
  {
    // Bytes 0x01 0x02 give 258.
    int a = (int) reader.readByte() & 0xFF;
    int b = (int) reader.readByte() & 0xFF;
    return (a << 8) | b;
  }
  
  public static int readInt(DataInputStream reader) throws IOException
  {
    int a = (int) reader.readByte() & 0xFF;
    int b = (int) reader.readByte() & 0xFF;
    int c = (int) reader.readByte() & 0xFF;
    int d = (int) reader.readByte() & 0xFF;
    // The result is signed: bytes FF FF FF FF give -1, while readUnsignedInt gives 4294967295 for
    // the same bytes.
    return (a << 24) | (b << 16) | (c << 8) | d;
  }
  
  public static long readUnsignedInt(DataInputStream reader) throws IOException
  {
    // Casting to long before shifting keeps a top byte of 0x80 or more from turning the value
    // negative.
    long a = (long) reader.readByte() & 0xFF;
    long b = (long) reader.readByte() & 0xFF;
    long c = (long) reader.readByte() & 0xFF;
    long d = (long) reader.readByte() & 0xFF;
    return (a << 24) | (b << 16) | (c << 8) | d;
  }
  
  public static long readLong(DataInputStream reader) throws IOException
  {
    long a = (long) reader.readByte() & 0xFF;
    long b = (long) reader.readByte() & 0xFF;
    long c = (long) reader.readByte() & 0xFF;
    long d = (long) reader.readByte() & 0xFF;
    long e = (long) reader.readByte() & 0xFF;
    long f = (long) reader.readByte() & 0xFF;
    long g = (long) reader.readByte() & 0xFF;
    long h = (long) reader.readByte() & 0xFF;
    return (a << 56) | (b << 48) | (c << 40) | (d << 32) | (e << 24) | (f << 16) | (g << 8) | h;
  }

  // The archive header starts with its magic number (8 bytes) and format version (4 bytes).
  public static long readMagic(DataInputStream reader) throws IOException
  {
    return readLong(reader);
  }

  public static int readVersion(DataInputStream reader) throws IOException
  {
    return readInt(reader);
  }
}
