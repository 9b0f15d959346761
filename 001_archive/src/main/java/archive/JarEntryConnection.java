/*
 * Serves one entry of an open jar file as a URL connection. connect does nothing, the length comes
 * from the entry's recorded size, and each getInputStream call opens a new stream from the jar
 * file.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryConnection extends URLConnection 
{  private JarFile  jarFile;
   private ZipEntry zipEntry;
   private InputStream zipInput;

   public JarEntryConnection(URL url, JarFile jarFile, ZipEntry zipEntry)
   {  super(url);
      this.jarFile  = jarFile;
      this.zipEntry = zipEntry;
      this.zipInput = null;
   }

   /**
    * An unknown entry size of -1 passes through as -1.
    */
   public int getContentLength()
   {  return (int) zipEntry.getSize();
   }

   public void connect()
   {
   }

   public InputStream getInputStream() throws IOException
   { 
     return jarFile.getInputStream(zipEntry);
   }
}
