package archive;

import java.nio.charset.Charset;

/**
 * Fixed-width big-endian encoding. Write methods return the position just past the last byte
 * written. Read methods take the position of the first byte and do not advance anything.
 */
public class ByteCodec {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Writes the boolean. */
	public static int writeBoolean(byte[] buffer, int pos, boolean value) {
		buffer[pos++] = (value ? (byte) 1 : (byte) 0);
		return pos;
	}

	
	/** Writes the given byte into the buffer. */
	public static int writeByte(byte[] buffer, int pos, byte value) {
		buffer[pos++] = value;
		return pos;
	}

	/** Reads the byte from the buffer. */
	public static byte readByte(byte[] buffer, int pos) {
		return buffer[pos];
	}

	/** Writes the given short into the buffer. */
	public static int writeShort(byte[] buffer, int pos, short value) {
		// 0x1234 is written as 0x12 then 0x34.
		buffer[pos++] = (byte) ((value >> 8) & 0xFF);
		buffer[pos++] = (byte) (value & 0xFF);
		return pos;
	}

	/** Reads the short from the buffer. */
	public static short readShort(byte[] buffer, int pos) {
		// & 0xFF stops each byte from sign-extending. The final cast restores the sign, so bytes
		// FF FE read as -2.
		return (short) (((buffer[pos++] & 0xFF) << 8) | buffer[pos] & 0xFF);
	}

	/** Writes the low four bytes of the given value to the buffer. */
	public static int writeInt(byte[] buffer, int pos, long value) {
		// Only the low 32 bits of value are kept: 0x100000001L is written as 00 00 00 01.
		buffer[pos++] = (byte) ((value >> 24) & 0xFF);
		buffer[pos++] = (byte) ((value >> 16) & 0xFF);
		buffer[pos++] = (byte) ((value >> 8) & 0xFF);
		buffer[pos++] = (byte) (value & 0xFF);
		return pos;
	}

	/** Reads the int from the buffer. */
	public static int readInt(byte[] buffer, int pos) {
		// The result is signed, so FF FF FF FF reads as -1.
		return ((buffer[pos++] & 0xFF) << 24) | ((buffer[pos++] & 0xFF) << 16) | ((buffer[pos++] & 0xFF) << 8) | buffer[pos] & 0xFF;
	}

	/** Writes the given long to the buffer. */
	public static int writeLong(byte[] buffer, int pos, long value) {
		buffer[pos++] = (byte) ((value >> 56) & 0xFF);
		buffer[pos++] = (byte) ((value >> 48) & 0xFF);
		buffer[pos++] = (byte) ((value >> 40) & 0xFF);
		buffer[pos++] = (byte) ((value >> 32) & 0xFF);
		buffer[pos++] = (byte) ((value >> 24) & 0xFF);
		buffer[pos++] = (byte) ((value >> 16) & 0xFF);
		buffer[pos++] = (byte) ((value >> 8) & 0xFF);
		buffer[pos++] = (byte) (value & 0xFF);
		return pos;
	}

	/** Reads the long from the buffer. */
	public static long readLong(byte[] buffer, int pos) {
		// Each byte is widened to long before shifting, because an int shift by 56 would act as a
		// shift by 24.
		return  (long) (buffer[pos++] & 0xFF) << 56 
		  | (long) (buffer[pos++] & 0xFF) << 48 
		  | (long) (buffer[pos++] & 0xFF) << 40
		  | (long) (buffer[pos++] & 0xFF) << 32 
		  | (long) (buffer[pos++] & 0xFF) << 24 
		  | (long) (buffer[pos++] & 0xFF) << 16 
		  | (long) (buffer[pos++] & 0xFF) << 8
		  | (long) (buffer[pos] & 0xFF);
	}


}
