package archive;

import java.io.IOException;

/**
 * Opens archive formats identified by MIME type.
 */
public interface FormatHandler {
	/**
	 * Returns the MIME types that this handler
	 * supports.
	 */
	public String[] getSupportedMimeTypes();
	
	public EntryReader open(DescribedInputStream pipe, MimeType context, int initialFlags) throws IOException;
}
