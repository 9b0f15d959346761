package archive;

import java.io.IOException;

/**
 * Opens archive formats identified by file extension.
 */
public interface FormatHandler {
	/**
	 * Returns the file extensions that this handler
	 * supports.
	 */
	public String[] getSupportedExtensions();
	
	public EntryReader open(DescribedInputStream pipe, MimeType context, int initialFlags) throws IOException;
}
