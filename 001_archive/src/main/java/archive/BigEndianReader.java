package archive;

import java.io.DataInputStream;
import java.io.IOException;

public class BigEndianReader {

	
	/**
	 * Reads the next two bytes in big-endian format, prepending zeros to 
	 * extend to 4 bytes if necessary.
	 */
	public static int readUnsignedShort(DataInputStream in)
		throws IOException {
		// Yields 0..65535. DataInputStream.readByte throws EOFException at end of stream.
		return ((in.readByte() & 0xFF) << 8) | (in.readByte() & 0xFF);
	}

	/**
	 * Read the next 4 bytes in big-endian format.
	 */
	public static long readUnsignedInt(DataInputStream in)
		throws IOException {
		// The 0xFFL masks keep the result in 0..4294967295 with no sign extension.
		return ((in.readByte() & 0xFFL) << 24) 
			| ((in.readByte() & 0xFFL) << 16)
			| ((in.readByte() & 0xFFL) << 8)
			| (in.readByte() & 0xFFL);
	}
	
}
