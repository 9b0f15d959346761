/*
 * URLConnection that serves one ZipEntry from a JarFile that is already open, so connect has
 * nothing to do; the content length and the input come straight from the entry.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryUrlConnection
  extends URLConnection
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private JarFile jarFile;
  private ZipEntry entry;
  private InputStream stream;


  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public JarEntryUrlConnection (URL url, JarFile jarFile, ZipEntry entry)
  {


    super (url);

    this.jarFile = jarFile;
    this.entry = entry;

    this.stream = null;

  } // JarEntryUrlConnection()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////

  public int getContentLength()
  {

    // ZipEntry.getSize returns -1 when the size is unknown, and that -1 passes through unchanged.
    return (int) this.entry.getSize();

  } // getContentLength()



  public void connect()
  {

    // do nothing, already connected


  } // connect()



  public InputStream getInputStream()
    throws IOException
  {

    // Each call opens a new stream from the JarFile, which the caller closes.
    return jarFile.getInputStream (entry);

  } // getInputStream()



} // JarEntryUrlConnection
