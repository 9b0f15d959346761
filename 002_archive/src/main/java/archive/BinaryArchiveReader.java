package archive;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * Reads the native archive format, version 3 (the layout ArchiveWriter writes and
 * arc.archive.ca.impl.io.ArchiveReader reads by chunk), one entry at a time from a plain stream.
 * <p>
 * After the header (magic number, version, creation time, checksum flag, archive name) come
 * records of type and length, each followed by its fields:
 * <pre>
 * 1  first record of an entry: id, offset, size, method, raw length, name length, [crc], name, data
 * 2  further data of the entry: id, offset, method, raw length, [crc], data
 * 3  end of the entry: id, offset (only after an entry whose first record has data)
 * 4  index block: skipped
 * 5  footer: end of the archive
 * </pre>
 * Each record's data is stored as is (method 1) or deflated on its own (method 2); the crc, when
 * the archive has one, is a CRC-32 of the record's data as stored.
 */
public class BinaryArchiveReader extends EntryReader
{
  /**
   * Compared with the stream's first 8 bytes, as ByteCodec reads them as a long.
   */
  private static final long MAGIC = 132623518077183L;

  private DescribedInputStream input;
  private boolean hasCrc;
  private byte[] header;
  private CRC32 crc;

  // The entry being read; null between entries.
  private EntryData current;

  /**
   * @param headerRead true when the caller has already read the magic number and version
   */
  public BinaryArchiveReader (DescribedInputStream input, boolean headerRead)
    throws IOException
  {
    this.input = input;
    // Sized for the largest fixed part read into it, the 44 first-record bytes with crc; it also
    // takes the 12-byte magic and version, the 13-byte header tail and each 8-byte record header.
    header = new byte[44];
    crc = new CRC32();
    current = null;

    if (!headerRead) {
      // The 8-byte magic number at offset 0, then the 4-byte version, which is not checked here.
      readFully (header, 12);
      if (ByteCodec.readLong (header, 0) != MAGIC)
        throw new IOException ("Not an archive");
    }

    // Creation time (8), checksum flag (1), name length (4) and the name, which is not needed.
    readFully (header, 13);
    hasCrc = ByteCodec.readBoolean (header, 8);
    // The name length sits at offset 9, after the 8-byte time and the 1-byte flag.
    skipFully (ByteCodec.readInt (header, 9));
  }

  public ChunkEntry next (boolean withData)
    throws IOException
  {
    // Whatever the caller left unread of the previous entry is read past first.
    if (current != null)
      current.skipRest();
    current = null;

    int length;

    while (true) {

      if (!readRecordHeader())
        return null;

      int type = ByteCodec.readInt (header, 0);
      // The stored length counts the record's own 8-byte type and length, so a stored 100 leaves
      // 92 to read.
      length = ByteCodec.readInt (header, 4) - 8;

      if (type == 1)
        break;
      if (type == 5)
        return null;
      // Only index records are skipped between entries; a type 2 or 3 record here means the stream
      // is out of step.
      if (type != 4)
        throw new IOException ("Unexpected record type between entries: " + type);

      skipFully (length);
    }

    // id 8, offset 8, size 8, method 4, raw length 4 and name length 4 make 36 bytes, plus an
    // 8-byte crc.
    int fixed = hasCrc ? 44 : 36;

    readFully (header, fixed);
    long id = ByteCodec.readLong (header, 0);
    int method = ByteCodec.readInt (header, 24);
    int nameLength = ByteCodec.readInt (header, 32);
    long checksum = hasCrc ? ByteCodec.readLong (header, 36) : 0;

    byte[] nameBytes = new byte[nameLength];
    readFully (nameBytes, nameLength);
    String name = new String (nameBytes, "UTF-8");

    // What follows the fixed fields and the name is the entry's first data; a negative result
    // makes readData fail.
    int dataLength = length - fixed - nameLength;
    byte[] data = readData (dataLength, method, checksum);

    // An entry whose first record has no data has no further records.
    current = new EntryData (id, data, dataLength == 0);

    // A name ending in "/" marks a directory.
    ReaderEntry entry = new ReaderEntry (name, name.endsWith ("/"), current);
    return withData ? entry.load() : entry;
  }



  // Reads the type and length of the next record; false at the end of the stream.
  private boolean readRecordHeader()
    throws IOException
  {
    int count = 0;
    while (count < 8) {
      // read may return fewer bytes than asked, so this loops until all 8 are in.
      int n = input.read (header, count, 8 - count);
      if (n == -1) {
        // End of stream at a record boundary ends the archive; inside a record header it is an
        // error.
        if (count == 0)
          return false;
        throw new EOFException ("Unexpected end of archive");
      }
      count += n;
    }
    return true;
  }



  // Reads a record's data, checks it against the record's crc and undoes its compression.
  private byte[] readData (int length, int method, long checksum)
    throws IOException
  {
    if (length < 0)
      throw new IOException ("Invalid record length");

    byte[] data = new byte[length];
    readFully (data, length);

    // The crc covers the data as stored, so it is checked before inflating.
    if (hasCrc) {
      crc.reset();
      crc.update (data, 0, length);
      if (crc.getValue() != checksum)
        throw new IOException ("Archive record failed its CRC check");
    }

    // An empty record is never inflated; any method other than 2 returns the data as read.
    if (method == 2 && length > 0) {
      InflaterInputStream inflater = new InflaterInputStream (new ByteArrayInputStream (data));
      data = inflater.readAllBytes();
    }

    return data;
  }



  private void readFully (byte[] buffer, int length)
    throws IOException
  {
    int count = 0;
    while (count < length) {
      int n = input.read (buffer, count, length - count);
      if (n == -1)
        throw new EOFException ("Unexpected end of archive");
      count += n;
    }
  }



  private void skipFully (long count)
    throws IOException
  {
    byte[] buffer = new byte[4096];
    while (count > 0) {
      // Reads in 4096-byte pieces, since the count may not fit in an int.
      int n = input.read (buffer, 0, (int) Math.min (count, buffer.length));
      if (n == -1)
        throw new EOFException ("Unexpected end of archive");
      count -= n;
    }
  }



  /**
   * The data of one entry: the current record's data, then the records that follow it, up to the
   * entry's end record.
   */
  private class EntryData extends DescribedInputStream
  {
    private long id;
    private byte[] chunk;
    private int position;
    private boolean ended;

    EntryData (long id, byte[] chunk, boolean ended)
    {
      this.id = id;
      this.chunk = chunk;
      this.position = 0;
      this.ended = ended;
    }

    public int read()
      throws IOException
    {
      if (!fill())
        return -1;
      // Masked to 0..255 so that a 0xFF byte is not taken for -1, the end of the stream.
      return chunk[position++] & 0xFF;
    }

    public int read (byte[] buffer, int offset, int length)
      throws IOException
    {
      // A zero-length read returns 0 without reading further records.
      if (length == 0)
        return 0;
      if (!fill())
        return -1;
      int count = Math.min (length, chunk.length - position);
      System.arraycopy (chunk, position, buffer, offset, count);
      position += count;
      return count;
    }

    public int available()
    {
      // Counts only the current record's data, not the records still unread.
      return chunk.length - position;
    }

    // The total length is not known until the entry's end record is read.
    public long remaining()
    {
      return -1;
    }

    public long totalLength()
    {
      return -1;
    }

    void skipRest()
      throws IOException
    {
      // Drops the current record's data and each further record up to the end record, leaving the
      // stream at the next record header.
      position = chunk.length;
      while (fill())
        position = chunk.length;
    }

    // Reads records until there is data left to read, false at the end of the entry.
    private boolean fill()
      throws IOException
    {
      // Loops because a type 2 record may hold no data.
      while (position == chunk.length) {

        if (ended)
          return false;

        if (!readRecordHeader())
          throw new EOFException ("Unexpected end of archive");

        int type = ByteCodec.readInt (header, 0);
        int length = ByteCodec.readInt (header, 4) - 8;

        if (type == 2) {
          // id 8, offset 8, method 4 and raw length 4 make 24 bytes, plus an 8-byte crc.
          int fixed = hasCrc ? 32 : 24;
          readFully (header, fixed);
          checkId (ByteCodec.readLong (header, 0));
          int method = ByteCodec.readInt (header, 16);
          long checksum = hasCrc ? ByteCodec.readLong (header, 24) : 0;
          chunk = readData (length - fixed, method, checksum);
          position = 0;
        }
        else if (type == 3) {
          // The end record holds the 8-byte id and the 8-byte offset.
          readFully (header, 16);
          checkId (ByteCodec.readLong (header, 0));
          ended = true;
        }
        else
          throw new IOException ("Unexpected record type in entry " + id + ": " + type);
      }
      return true;
    }

    private void checkId (long recordId)
      throws IOException
    {
      // A record of another entry inside this one stops the read, since entries' records are not
      // followed when interleaved.
      if (recordId != id)
        throw new IOException ("Record of entry " + recordId + " inside entry " + id);
    }
  }

} // BinaryArchiveReader
