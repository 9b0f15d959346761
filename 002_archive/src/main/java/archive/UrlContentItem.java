/*
 * Content item read from a URL, whose name holds the content type and whose path is the URL with
 * backslashes turned into forward slashes.
 */
package archive;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class UrlContentItem extends ContentItem {

    /**
     * The parent is built without a stream, and rewind then opens the first one.
     */
    public UrlContentItem(String aUrl) throws IOException {
        super(null, null, aUrl);
        this.url = new URL(aUrl);
        this.rewind();
    }

    /**
     * Rewinding reopens the URL from the start and resets the item; the content type is fetched
     * only while no name is set.
     */
    public void rewind() throws IOException {
        URLConnection conn = url.openConnection();
        String type = getName();
        if (type == null) {
            type = conn.getContentType();
            conn.getInputStream().close();
        }
        if (type != null) {
            // Drops parameters, so "text/html; charset=UTF-8" becomes "text/html".
            int paramOff = type.indexOf(';');
            if (paramOff != -1) {
                type = type.substring(0, paramOff);
            }
        }

        DescribedInputStream tmp = ResourceLoader.open(url.toExternalForm());
        long length = tmp.remaining();

        // A negative remaining count means the length is unknown, so the stream is only counted;
        // otherwise reads stop at the known length.
        if (length < 0L) {
            this.reset(type, new CountingInputStream(tmp),
                    normalizeUrl(url));
        }
        else {
            this.reset(type, new LimitedInputStream(tmp, length),
                    normalizeUrl(url));
        }
    }

    private static String normalizeUrl(URL aUrl) {
        return aUrl.toString().replace('\\', '/');
    }

    private URL url;
}
