package archive;

/**
 * What the reader does with the data of a chunk it reads: READ loads it into the request, SKIP
 * skips it and passes the request to the sink, NOTHING leaves it to be skipped before the next
 * read.
 */
public enum ReadMode
{
  READ,
  SKIP,
  NOTHING
}
