package archive;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Input stream over the bytes of a string in the given character set (UTF-8 when none is given).
 */
public class StringInputStream extends ByteArrayStream {

	public StringInputStream(String data) {
		super(data.getBytes(StandardCharsets.UTF_8));
	}

	public StringInputStream(String data, String charsetName) throws UnsupportedEncodingException {
		super(data.getBytes(charsetName));
	}

}
