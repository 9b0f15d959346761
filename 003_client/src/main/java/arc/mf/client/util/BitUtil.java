/*
 * Sets, clears and tests flags where bit is a mask, not a bit position; each method returns the
 * new value instead of changing its argument.
 */
package arc.mf.client.util;

public class BitUtil {

	public static byte setOrUnset(byte flags, byte bit, boolean set) {

		if (set) {
			return set(flags, bit);
		}
		return unset(flags, bit);
	}

	public static byte setIf(byte flags, byte bit, boolean set) {

		if (set) {
			return set(flags, bit);
		}
		return flags;
	}

	public static byte set(byte flags, byte bit) {
		flags |= bit;
		return flags;
	}

	public static byte unset(byte flags, byte bit) {
		flags &= ~bit;
		return flags;
	}

	public static int setOrUnset(int flags, byte bit, boolean set) {

		if (set) {
			return set(flags, bit);
		}
		return unset(flags, bit);
	}

	public static int setIf(int flags, byte bit, boolean set) {

		if (set) {
			return set(flags, bit);
		}
		return flags;
	}

	/**
	 * A negative byte mask widens with its sign, so (byte) 0x80 becomes 0xFFFFFF80 here.
	 */
	public static int set(int flags, byte bit) {
		flags |= bit;
		return flags;
	}

	public static int unset(int flags, byte bit) {
		flags &= ~bit;
		return flags;
	}

	public static boolean isSet(int flags, int bits) {
		// True only if every bit of the mask is set: flags 5 with bits 4 passes, bits 6 fails.
		if ((flags & bits) == bits) {
			return true;
		}
		return false;
	}

}
