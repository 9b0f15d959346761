/*
 * Encodes and decodes fixed-width big-endian values in a byte array at a caller-given offset. Each
 * write returns the offset just past what it wrote, so writes can be chained to lay out a record
 * field by field, and reads take the same offsets back.
 */
package archive;

import java.nio.charset.Charset;

public class ByteCodec
{

  public static int writeBoolean(byte[] buffer, int offset, boolean val)
  {
    // Writes one byte, 1 for true and 0 for false.
    buffer[offset++] = (val == true) ? (byte) 1 : (byte) 0;
    return offset;
  }

  public static boolean readBoolean(byte[] buffer, int offset)
  {
    // Only the byte value 1 reads as true; any other value, such as 2, reads as false.
    return buffer[offset] == 1;
  }

  public static int writeByte(byte[] buffer, int offset, byte val)
  {
    buffer[offset++] = val;
    return offset;
  }

  public static byte readByte(byte[] buffer, int offset)
  {
    return (byte) buffer[offset];
  }

  public static int writeShort(byte[] buffer, int offset, short val)
  {
    // Most significant byte first: 0x1234 is stored as 0x12 then 0x34.
    buffer[offset++] = (byte) ((val >> (1 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val) & 0xFF);
    return offset;
  }

  public static short readShort(byte[] buffer, int offset)
  {
    // Masking with 0xFF keeps a negative byte from sign-extending; without it, a low byte of 0xFF
    // would read as -1 and wipe out the high bits in the OR.
    int high = (buffer[offset++] & 0xFF) << 8;
    int low = buffer[offset] & 0xFF;
    return (short) (high | low);
  }

  /**
   * Takes a long but stores only its low 32 bits.
   */
  public static int writeInt(byte[] buffer, int offset, long val)
  {
    buffer[offset++] = (byte) ((val >> (3 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (2 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (1 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val) & 0xFF);
    return offset;
  }

  public static int readInt(byte[] buffer, int offset)
  {
    int o1 = (buffer[offset++] & 0xFF) << (3 * 8);
    int o2 = (buffer[offset++] & 0xFF) << (2 * 8);
    int o3 = (buffer[offset++] & 0xFF) << (1 * 8);
    int o4 = (buffer[offset] & 0xFF);
    // The top byte carries the sign, so bytes FF FF FF FF read back as -1.
    return o1 | o2 | o3 | o4;
  }

  public static int writeLong(byte[] buffer, int offset, long val)
  {
    buffer[offset++] = (byte) ((val >> (7 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (6 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (5 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (4 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (3 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (2 * 8)) & 0xFF);
    buffer[offset++] = (byte) ((val >> (1 * 8)) & 0xFF);
    buffer[offset++] = (byte) (val & 0xFF);
    return offset;
  }
  
  public static long readLong(byte[] buffer, int offset)
  {
    // Widening to long before the shift is what allows shifts of 32 or more; an int shifted by 56
    // would use only the low five bits of the count.
    long o1 = (long) (buffer[offset++] & 0xFF) << (7 * 8);
    long o2 = (long) (buffer[offset++] & 0xFF) << (6 * 8);
    long o3 = (long) (buffer[offset++] & 0xFF) << (5 * 8);
    long o4 = (long) (buffer[offset++] & 0xFF) << (4 * 8);
    long o5 = (long) (buffer[offset++] & 0xFF) << (3 * 8);
    long o6 = (long) (buffer[offset++] & 0xFF) << (2 * 8);
    long o7 = (long) (buffer[offset++] & 0xFF) << (1 * 8);
    long o8 = (long) (buffer[offset] & 0xFF);
    return o1 | o2 | o3 | o4 | o5 | o6 | o7 | o8;
  }

  public static int putInt(byte[] buffer, int offset, long val)
  {
    return writeInt(buffer, offset, val);
  }

  /**
   * Delegates to writeBoolean, so it writes one byte and returns offset + 1.
   */
  public static int putInt(byte[] buffer, int offset, boolean val)
  {
    return writeBoolean(buffer, offset, val);
  }

  public static int putLong(byte[] buffer, int offset, long val)
  {
    return writeLong(buffer, offset, val);
  }

  public static boolean readBool(byte[] buffer, int offset)
  {
    return readBoolean(buffer, offset);
  }

  private static final Charset UTF8 = Charset.forName("UTF-8");
}
