/*
 * Splits a string on a possibly multi-character separator once, up front, then hands out the
 * pieces in order through an internal cursor.
 */
package arc.mf.client.util;

import java.util.ArrayList;
import java.util.List;

public class StringTokenizer {

    private List<String> _tokens;

    private int _idx;

    public StringTokenizer(String s, String token) {

        this(s, token, false);
    }

    /**
     * Example with separator , on a,b,,c: tokens are a, b, an empty string, then c. A leading
     * separator adds no empty token, and a trailing remainder is added only when non-empty, so a,
     * yields just a. With returnToks each separator also appears as its own token.
     */
    public StringTokenizer(String s, String token, boolean returnToks) {

        _tokens = new ArrayList<String>();
        int idx1 = 0;
        if (s.startsWith(token)) {
            idx1 = token.length();
            if (returnToks) {
                _tokens.add(token);
            }
        }
        int idx2 = s.indexOf(token, idx1);
        while (idx2 != -1) {
            _tokens.add(s.substring(idx1, idx2));
            if (returnToks) {
                _tokens.add(token);
            }
            // Skip past the whole separator (at least one character).
            idx1 = idx2 + Math.max(token.length(), 1);
            idx2 = s.indexOf(token, idx1);
        }
        if (idx1 < s.length()) {
            _tokens.add(s.substring(idx1));
        }
        _idx = 0;
    }

    /**
     * Returns the internal list itself, so changing it changes what nextToken hands out.
     */
    public List<String> tokens() {

        return _tokens;
    }

    public boolean hasMoreTokens() {

        if (_idx < _tokens.size()) {
            return true;
        }
        return false;
    }

    public String nextToken() {

        if (_idx < _tokens.size()) {
            return _tokens.get(_idx++);
        }
        return null;
    }
}
