package archive;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Reads a tar archive entry by entry: 512-byte headers, each followed by its data padded to a
 * whole block, ending at an all-zero block. POSIX ustar name prefixes, GNU long names ('L') and
 * pax path/size records ('x') are understood. Links, devices and fifos have no data and are passed
 * over. Gzip-compressed archives are read through GZIPInputStream.
 */
public class TarReader extends EntryReader
{
  private static final int BLOCK = 512;

  private InputStream input;
  private byte[] header;

  // Data of the entry last read (or of the extension header being read) and its padding.
  private DescribedInputStream data;
  private long padding;

  /**
   * A plain tar archive; the compression level only matters when writing.
   */
  public TarReader (DescribedInputStream input, int level)
  {
    this.input = input;
    header = new byte[BLOCK];
  }

  public TarReader (DescribedInputStream input, boolean gzip)
    throws IOException
  {
    this.input = gzip ? new GZIPInputStream (input) : input;
    header = new byte[BLOCK];
  }

  public ChunkEntry next (boolean withData)
    throws IOException
  {
    String longName = null;
    long paxSize = -1;

    while (true) {

      // Whatever is left of the previous entry's data, and its padding, is skipped first.
      skipData();

      if (!readHeader())
        return null;

      char type = (char) header[156];
      long size = readNumber (124, 12);

      // GNU long names and pax records describe the header that follows them.
      if (type == 'L') {
        openData (size);
        longName = cString (readAll());
        continue;
      }
      if (type == 'x') {
        openData (size);
        String[] pax = readPax (readAll());
        if (pax[0] != null)
          longName = pax[0];
        if (pax[1] != null)
          paxSize = Long.parseLong (pax[1]);
        continue;
      }
      if (type == 'K' || type == 'g') {
        openData (size);
        continue;
      }

      if (paxSize >= 0)
        size = paxSize;

      String name = (longName != null) ? longName : headerName();

      longName = null;
      paxSize = -1;

      // Directories have no data to hand out.
      if (type == '5' || name.endsWith ("/")) {
        openData (size);
        return new ReaderEntry (name, true, new ByteArrayStream (new byte[0]));
      }

      if (type == '0' || type == '\0' || type == '7') {
        openData (size);
        // The entry's stream ends with the entry; closing it leaves the archive open.
        ReaderEntry entry = new ReaderEntry (name, false, new DelegatingInputStream (data));
        return withData ? entry.load() : entry;
      }

      // Any other type: links, devices and fifos. A link's size field is not data.
      openData ((type == '1' || type == '2') ? 0 : size);

    } // while

  } // next()



  // Reads the next header, false at the end of the archive (an all-zero block, or the end of the
  // stream between entries).
  private boolean readHeader()
    throws IOException
  {
    int count = 0;
    while (count < BLOCK) {
      int n = input.read (header, count, BLOCK - count);
      if (n == -1) {
        if (count == 0)
          return false;
        throw new EOFException ("Truncated tar header");
      }
      count += n;
    }

    for (int i = 0; i < BLOCK; i++)
      if (header[i] != 0)
        return true;

    return false;
  }



  private void openData (long size)
  {
    data = new LimitedInputStream (input, size);
    padding = (BLOCK - (size % BLOCK)) % BLOCK;
  }



  private void skipData()
    throws IOException
  {
    if (data == null)
      return;

    skip (data, data.remaining());
    skip (input, padding);

    data = null;
    padding = 0;
  }



  private static void skip (InputStream in, long count)
    throws IOException
  {
    byte[] buffer = new byte[BLOCK];

    while (count > 0) {
      int n = in.read (buffer, 0, (int) Math.min (count, BLOCK));
      if (n == -1)
        throw new EOFException ("Truncated tar archive");
      count -= n;
    }
  }



  private byte[] readAll()
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StreamUtils.copy (data, bytes);
    return bytes.toByteArray();
  }



  // The name field, behind the prefix field when the header is POSIX ustar ("ustar\0"); the GNU
  // format ("ustar  ") keeps other fields there.
  private String headerName()
  {
    String name = cString (header, 0, 100);

    if (header[257] == 'u' && header[258] == 's' && header[259] == 't' && header[260] == 'a' &&
        header[261] == 'r' && header[262] == 0) {
      String prefix = cString (header, 345, 155);
      if (prefix.length() > 0)
        name = prefix + "/" + name;
    }

    return name;
  }



  // Numbers are octal text, ended by a space or NUL; GNU writes large ones as base-256 with the
  // top bit of the first byte set.
  private long readNumber (int offset, int length)
  {
    long value = 0;

    if ((header[offset] & 0x80) != 0) {
      value = header[offset] & 0x7F;
      for (int i = 1; i < length; i++)
        value = (value << 8) | (header[offset + i] & 0xFF);
      return value;
    }

    for (int i = offset; i < offset + length; i++) {
      byte b = header[i];
      if (b == ' ' && value == 0)
        continue;
      if (b < '0' || b > '7')
        break;
      value = (value << 3) + (b - '0');
    }

    return value;
  }



  // Pax records are "<length> <key>=<value>\n"; only path and size are used.
  private static String[] readPax (byte[] records)
  {
    String[] result = new String[2];
    int pos = 0;

    while (pos < records.length) {
      int space = pos;
      while (space < records.length && records[space] != ' ')
        space++;
      if (space == records.length)
        break;
      int length = Integer.parseInt (new String (records, pos, space - pos, StandardCharsets.US_ASCII));
      String record = new String (records, space + 1, length - (space + 1 - pos) - 1, StandardCharsets.UTF_8);
      int eq = record.indexOf ('=');
      String key = record.substring (0, eq);
      if (key.equals ("path"))
        result[0] = record.substring (eq + 1);
      else if (key.equals ("size"))
        result[1] = record.substring (eq + 1);
      pos += length;
    }

    return result;
  }



  private static String cString (byte[] bytes)
  {
    return cString (bytes, 0, bytes.length);
  }

  private static String cString (byte[] bytes, int offset, int length)
  {
    int end = offset;
    while (end < offset + length && bytes[end] != 0)
      end++;
    return new String (bytes, offset, end - offset, StandardCharsets.UTF_8);
  }

} // TarReader
