/*
 * Stores a growable set of bit flags packed eight to a byte, lowest bit first: index 10 is bit 2
 * of byte 1.
 */
package arc.mf.client.util;

public class BitMask {

	private byte[] _data;

	public BitMask(int size) {
		// Rounds up to whole bytes, so size 10 gives 2 bytes.
		int nbBytes = size / 8;
		if (size % 8 > 0) {
			nbBytes++;
		}
		_data = new byte[nbBytes];
	}

	public BitMask(byte[] data) {
		_data = data;
	}

	public byte[] data() {
		return _data;
	}

	public void clear() {
		for (int i = 0; i < _data.length; i++) {
			_data[i] = 0;
		}
	}

	public boolean isSet(int idx) {
		int byteNb = idx / 8;
		if (byteNb >= _data.length) {
			return false;
		}
		int bit = idx % 8;
		int val = 1 << bit;
		if ((_data[byteNb] & val) == val) {
			return true;
		}
		return false;
	}

	public void set(int idx) {
		int byteNb = idx / 8;
		// Setting past the end grows the array to hold that byte; isSet and unset treat indexes
		// past the end as clear.
		if (byteNb >= _data.length) {
			byte[] data = new byte[byteNb + 1];
			System.arraycopy(_data, 0, data, 0, _data.length);
			_data = data;
		}
		int bit = idx % 8;
		_data[byteNb] |= (1 << bit);
	}

	public void setRange(int from, int to) {
		for (int i = from; i <= to; i++) {
			set(i);
		}
	}

	public void unset(int idx) {
		int byteNb = idx / 8;
		if (byteNb >= _data.length) {
			return;
		}
		int bit = idx % 8;
		_data[byteNb] &= ~(1 << bit);
	}

}
