package archive;

import java.io.IOException;

/**
 * A text output that can be cleared and started again from the beginning.
 */
public interface TextWriter
{
	/**
	 * Clear out the data and write from the very beginning.
	 */
	public void reset() throws IOException;
	
	public void write(String value) throws IOException;
}
