/*
 * Base for readers that step through a sequence of ChunkEntry items; subclasses implement next
 * (withData), and the no-argument next reads an entry without its data.
 */
package archive;

import java.io.IOException;
import java.util.zip.DataFormatException;

public abstract class EntryReader
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private ChunkEntry current;
  private long mark;



  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public EntryReader()
  {

    current = null;

    mark = -1;

  } // EntryReader()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public ChunkEntry next()
    throws IOException, DataFormatException
  {

    return next (false);

  } // next()



  public abstract ChunkEntry next (boolean withData)
    throws IOException, DataFormatException;


  /**
   * Does nothing unless a subclass overrides it.
   */
  public void reset()
    throws IOException
  {

  } // reset()



  public static void skipRemaining (DescribedInputStream input)
    throws IOException
  {

    // remaining() can report -1 when the length is unknown, as CountingInputStream does. Only a
    // positive count is skipped, so a zero or unknown length leaves the stream untouched.
    long length = input.remaining();

    if (length > 0)
      input.skip (length);

  } // skipRemaining()



} // EntryReader
