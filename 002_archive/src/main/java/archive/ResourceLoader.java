/*
 * Opens a stream for a URL string and labels it with the extension taken from the URL. For "file:"
 * URLs, stripFilePrefix removes the scheme and the local file is read directly. Other URLs go
 * through a URLConnection, and its content type becomes the stream's name.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
   
   public static DescribedInputStream open(String url) throws IOException {      
      if (url.startsWith("file:")) {
         java.io.File file = new java.io.File(stripFilePrefix(url));
         DescribedInputStream stream = new FileReadStream(file);
         stream.setLabel(FileDeleter.getExtension(url));
         return stream;
      }
      else {
         java.net.URL ref = new java.net.URL(url);
         java.net.URLConnection connection = ref.openConnection();
         String resType = connection.getContentType();
         int resLength = connection.getContentLength();
         DescribedInputStream stream;
         // A length of -1 means none was reported, so the connection's stream is reused if it is
         // already described, or wrapped otherwise. A known length is passed to
         // LimitedInputStream.
         if (resLength == -1) {
            InputStream source = connection.getInputStream();
            if (source instanceof DescribedInputStream) {
               stream = (DescribedInputStream) source;
            }
            else {
               stream = new UrlInputStream(source, ref);
            }
         }
         else {
            stream = new LimitedInputStream(connection.getInputStream(), resLength);
         }
         stream.setName(resType);
         stream.setLabel(FileDeleter.getExtension(url));
         return stream;
      }
   }
   
   public static String stripFilePrefix(String url) {
      if (!url.startsWith("file:")) return url;
      return url.substring("file:".length());
   }
}
