/*
 * Parses a URL string into protocol, host, optional port and optional path by index arithmetic,
 * exposed through plain accessors.
 */
package arc.mf.client.util;

public class URL {

    private String _proto;

    private String _host;

    private int _port;

    private String _path;

    public static class ExMalformedURL extends Throwable {

        public ExMalformedURL(String url) {

            super("Invalid URL: " + url);
        }
    }

    public URL(String url) throws Throwable {

        int idx = url.indexOf(':');
        if (idx == -1) {
            throw new ExMalformedURL(url);
        }
        _proto = url.substring(0, idx);
        idx += 3;
        String hostAndPort;
        int idx2 = url.indexOf('/', idx);
        if (idx2 == -1) {
            hostAndPort = url.substring(idx);
            _path = null;
        } else {
            hostAndPort = url.substring(idx, idx2);
            _path = url.substring(idx2);
        }
        idx = hostAndPort.indexOf(':');
        if (idx == -1) {
            _port = -1;
            _host = hostAndPort;
        } else {
            _host = hostAndPort.substring(0, idx);
            try {
                _port = Integer.parseInt(hostAndPort.substring(idx + 1));
            } catch (Throwable t) {
                throw new ExMalformedURL(url);
            }
        }
    }

    public String protocol() {

        return _proto;
    }

    public String host() {

        return _host;
    }

    public int port() {

        return _port;
    }

    public String path() {

        return _path;
    }

}
