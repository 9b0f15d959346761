package archive;

/**
 * Orders requests by item id, then chunk offset; used as the TreeMap key and as the expected
 * position.
 */
class SequenceKey implements Comparable
{
  private long major;

  private long minor;

  public SequenceKey( long major, long minor )
  {
    this.major = major;
    this.minor = minor;
  }

  public long getMajor( )
  {
    return major;
  }

  public long getMinor( )
  {
    return minor;
  }

  /**
   * Compare this key with another, first by major and then by minor value.
   * 
   * @param other key to compare with.
   * @return -1, 0 or 1 if this key is less than, equal to or greater than the other
   */

  public int compareKey( SequenceKey other )
  {
    if ( getMajor( ) < other.getMajor( ) )
      return -1;
    if ( getMajor( ) > other.getMajor( ) )
      return 1;
    if ( getMinor( ) < other.getMinor( ) )
      return -1;
    if ( getMinor( ) > other.getMinor( ) )
      return 1;
    return 0;
  }

  /**
   * Return true if the given request is at this key's position.
   * 
   * @param curr request to test
   * @return true if the request's item id and offset match this key
   */

  public boolean matches( WriteRequest curr )
  {
    if ( getMajor( ) != curr.getItem( ).getId( ) )
      return false;
    return getMinor( ) == curr.getOffset( );
  }

  @Override
  public String toString( )
  {
    return "[E=" + getMajor( ) + ", C=" + getMinor( ) + "]";
  }

  /**
   * Casts without checking, so comparing with anything other than a SequenceKey throws
   * ClassCastException.
   */
  @Override
  public int compareTo( Object other )
  {
    return compareKey( (SequenceKey) other );
  }
}
