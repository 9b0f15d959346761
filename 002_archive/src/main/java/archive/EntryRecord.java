/*
 * Holds the UTF-8 bytes of an index entry's name and of its MimeType context's path, which
 * BlockWriter writes as the comment.
 */
package archive;

import java.io.UnsupportedEncodingException;

class EntryRecord
{
  private byte[ ] commentBytes;

  private byte[ ] nameBytes;

  public EntryRecord( MimeType context, String entryName ) throws UnsupportedEncodingException
  {
    // A null context leaves no comment bytes, so the length methods count it as 0.
    if ( context == null )
      commentBytes = null;
    else
      commentBytes = context.getPath( ).getBytes( "utf8" );
    nameBytes = entryName.getBytes( "utf8" );
  }

  public byte[ ] getCommentBytes( )
  {
    return commentBytes;
  }

  public int getCommentLength( )
  {
    if ( commentBytes == null )
      return 0;
    return commentBytes.length;
  }

  public byte[ ] getNameBytes( )
  {
    return nameBytes;
  }

  public int getNameLength( )
  {
    return nameBytes.length;
  }

  public int getTotalLength( )
  {
    if ( commentBytes == null )
      return nameBytes.length;
    return commentBytes.length + nameBytes.length;
  }

}
