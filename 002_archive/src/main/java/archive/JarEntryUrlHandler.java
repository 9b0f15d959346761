/*
 * URLStreamHandler bound to a single jar entry: every URL it opens yields a JarEntryUrlConnection
 * for that fixed JarFile and ZipEntry.
 */
package archive;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryUrlHandler
  extends URLStreamHandler
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private JarFile jarFile;
  private ZipEntry entry;


  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public JarEntryUrlHandler (JarFile jarFile, ZipEntry entry)
  {

    this.jarFile = jarFile;
    this.entry = entry;

  } // JarEntryUrlHandler()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////

  protected URLConnection openConnection (URL u)
  {

    // The URL only becomes the connection's URL. Its path is not used to choose the entry, so any
    // URL opened through this handler reads the same entry.
    return new JarEntryUrlConnection (u, jarFile, entry);

  } // openConnection()



} // JarEntryUrlHandler
