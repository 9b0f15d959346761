/*
 * Supplies URL connections for a single jar entry: every URL opened through this handler gets a
 * JarEntryConnection to the same jar file and entry, whatever the URL says.
 */
package archive;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarEntryStreamHandler extends URLStreamHandler 
{  private JarFile  jarFile;
   private ZipEntry zipEntry;

   public JarEntryStreamHandler(JarFile jarFile, ZipEntry zipEntry)
   {  this.jarFile  = jarFile;
      this.zipEntry = zipEntry;
   }

   protected URLConnection openConnection(URL url)
   {  return new JarEntryConnection(url, jarFile, zipEntry);
   }
}
