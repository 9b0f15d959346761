package archive;

import arc.message.DimeRecord;

import java.io.IOException;

/**
 * next returns null, not an exception, once the parts are exhausted. hasNext may answer true while
 * the count is still unknown, so callers must still check next for null.
 */
public interface RecordSource {

	/**
	 * Advances to the next DimePart in progression.
	 * 
	 * @return the next part, or null if there are no more parts.
	 */
	public DimePart next() 
		throws DimeRecord.ExInvalidDIMEFormat, IOException;

	/**
	 * Returns true iff there are more parts.
	 */
	public boolean hasNext();

	/**
	 * Drains the stream. Ensures that the next part cannot be retrieved. Will
	 * block the caller until the stream has been placed in that state.
	 */
	public void drain()
		throws DimeRecord.ExInvalidDIMEFormat, IOException;

	/**
	 * Returns the number of parts remaining on the source. If the source has
	 * indeterminate number, then -1 is returned.
	 */
	public int getCount();

	/**
	 * Sets the end flag.
	 */
	public void setEnd(boolean end_);
	
	/**
	 * True iff this is the last stream. If false, there is more.
	 */
	public boolean isEnd();
}
