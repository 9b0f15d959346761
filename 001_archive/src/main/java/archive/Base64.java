package archive;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of a string's UTF-8 bytes, as used in HTTP Basic credentials.
 */
public class Base64 {

	public static String encode(String text) {
		// Always UTF-8 whatever the platform charset; the output is padded standard Base64 without
		// line breaks.
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
