/*
 * Detects the running browser from the navigator's user-agent string and answers feature questions
 * for it. agent() builds one instance on first use, choosing a private subclass by substring in
 * createAgent. The base constructor, which every subclass runs, records navigator properties and
 * parses the browser kind and Version in setBrowserAndVersion. Capability methods default to true;
 * subclasses turn features off, some by comparing the parsed Version part by part.
 */
package arc.mf.client.util;

import com.google.gwt.user.client.Window;

public abstract class UserAgent {

    public static enum Browser {

        FIREFOX, SAFARI, CHROME, IE, UNKNOWN;

        public String productName() {

            switch (this) {
            case FIREFOX:
                return "Firefox";
            case SAFARI:
                return "Safari";
            case CHROME:
                return "Chrome";
            case IE:
                return "Internet Explorer";
            default:
                return "Unknown";
            }
        }
    }

    /**
     * Holds the original text and, when it has only digits and dots, the numbers between the dots;
     * otherwise the number array is null and every comparison answers false.
     */
    public static class Version {

        private String _vs;

        private int[] _vn;

        /**
         * Example: 9.0.597 counts three numbers and parses to [9, 0, 597]; 4.0b1 has a letter, so
         * the array stays null.
         */
        public Version(String version) {

            _vs = version;
            int size = numberOfNumbers(version);
            if (size == 0) {
                _vn = null;
            } else {
                _vn = new int[size];
                int i = 0;
                StringTokenizer st = new StringTokenizer(version, ".");
                while (st.hasMoreTokens()) {
                    String n = st.nextToken();
                    _vn[i++] = Integer.parseInt(n);
                }
            }
        }

        /**
         * Compares only as many parts as are given, so [9, 0, 597].is(9, 0) is true.
         */
        public boolean is(int... version) {

            if (_vn == null) {
                return false;
            }
            int i = 0;
            for (int v : version) {
                if (_vn[i++] != v) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Decides at the first differing part: [9, 0, 597].lessThan(10) is true since 9 < 10,
         * while lessThan(9, 0) finds the given parts equal and returns false.
         */
        public boolean lessThan(int... version) {

            if (_vn == null) {
                return false;
            }
            int i = 0;
            for (int v : version) {
                if (_vn[i] > v) {
                    return false;
                }
                if (_vn[i] < v) {
                    return true;
                }
                i++;
            }
            return false;
        }

        public boolean greaterThan(int... version) {

            if (_vn == null) {
                return false;
            }
            int i = 0;
            for (int v : version) {
                if (_vn[i] < v) {
                    return false;
                }
                if (_vn[i] > v) {
                    return true;
                }
                i++;
            }
            // All compared parts are equal, so not greater.
            return false;
        }

        /**
         * Same walk as greaterThan but equal given parts count as a match: [5,
         * 0].greaterThanOrEqual(5) is true, greaterThanOrEqual(5, 1) fails at the second part.
         */
        public boolean greaterThanOrEqual(int... version) {

            if (_vn == null) {
                return false;
            }
            int i = 0;
            for (int v : version) {
                if (_vn[i] < v) {
                    return false;
                }
                if (_vn[i] > v) {
                    return true;
                }
                i++;
            }
            return true;
        }

        /**
         * Counts dots plus one, so 1.2.3 gives 3; returns 0 at the first character that is neither
         * digit nor dot.
         */
        private static int numberOfNumbers(String version) {

            int nb = 1;
            for (int i = 0; i < version.length(); i++) {
                char ch = version.charAt(i);
                if (ch == '.') {
                    nb++;
                } else {
                    if (!Character.isDigit(ch)) {
                        return 0;
                    }
                }
            }
            return nb;
        }

        @Override
        public String toString() {

            return _vs;
        }
    }

    /**
     * Created lazily by agent() and reused for every later call.
     */
    private static UserAgent _agent = null;

    private String _app;

    private String _appCode;

    private Version _version;

    private String _platform;

    private boolean _java;

    private Browser _browser;

    /**
     * Subclass constructors are empty, so this does all setup; browser and version come from
     * parsing, not from which subclass was chosen.
     */
    protected UserAgent() {

        _app = Window.Navigator.getAppName();
        _appCode = Window.Navigator.getAppCodeName();
        _platform = Window.Navigator.getPlatform();
        _java = Window.Navigator.isJavaEnabled();
        setBrowserAndVersion();
    }

    /**
     * Returns the raw text in its original case; callers here lowercase it before matching.
     */
    public static String fullVersion() {

        return Window.Navigator.getUserAgent();
    }

    /**
     * Checks firefox, chrome, safari, then msie, taking the first hit; Chrome precedes Safari so a
     * string naming both counts as Chrome. For firefox and chrome the version runs from the slash
     * after the name to the next space, e.g. firefox/4.0 x gives 4.0; with no slash the version
     * stays null.
     */
    private void setBrowserAndVersion() {

        String ua = fullVersion().toLowerCase();
        int idx = ua.indexOf("firefox");
        if (idx != -1) {
            _browser = Browser.FIREFOX;
            idx = ua.indexOf('/', idx + 1);
            if (idx != -1) {
                String vn = ua.substring(idx + 1);
                idx = vn.indexOf(' ');
                if (idx != -1) {
                    vn = vn.substring(0, idx);
                }
                _version = new Version(vn);
            }
            return;
        }
        idx = ua.indexOf("chrome");
        if (idx != -1) {
            _browser = Browser.CHROME;
            idx = ua.indexOf('/', idx + 1);
            if (idx != -1) {
                String vn = ua.substring(idx + 1);
                idx = vn.indexOf(' ');
                if (idx != -1) {
                    vn = vn.substring(0, idx);
                }
                _version = new Version(vn);
            }
            return;
        }
        idx = ua.indexOf("safari");
        if (idx != -1) {
            _browser = Browser.SAFARI;
            // Prefers the number after version when present, e.g. version/5.0 safari/533 gives
            // 5.0; otherwise the slash after safari is used.
            int vidx = ua.indexOf("version");
            if (vidx != -1) {
                idx = vidx;
            }
            idx = ua.indexOf('/', idx + 1);
            if (idx != -1) {
                String vn = ua.substring(idx + 1);
                idx = vn.indexOf(' ');
                if (idx != -1) {
                    vn = vn.substring(0, idx);
                }
                _version = new Version(vn);
            }
            return;
        }
        idx = ua.indexOf("msie");
        if (idx != -1) {
            _browser = Browser.IE;
            // The number follows the space after msie and ends at the semicolon, e.g. msie 9.0;
            // windows gives 9.0.
            idx = ua.indexOf(' ', idx);
            if (idx != -1) {
                String vn = ua.substring(idx + 1);
                idx = vn.indexOf(';');
                if (idx != -1) {
                    vn = vn.substring(0, idx);
                }
                _version = new Version(vn);
            }
            return;
        }
        _browser = Browser.UNKNOWN;
    }

    public String application() {

        return _app;
    }

    public String applicationCodeName() {

        return _appCode;
    }

    public Version version() {

        return _version;
    }

    public String platform() {

        return _platform;
    }

    public boolean isJavaEnabled() {

        return _java;
    }

    public Browser browser() {

        return _browser;
    }

    /**
     * No subclass here overrides this, so every agent reports canvas support.
     */
    public boolean supportsCanvas() {
        return true;
    }

    public boolean supportInputEvent() {

        return true;
    }

    public boolean supportMediaPlaybackRate() {

        return true;
    }

    public static UserAgent agent() {

        if (_agent == null) {
            _agent = createAgent();
        }
        return _agent;
    }

    /**
     * Uses its own order, which differs from setBrowserAndVersion; Opera has a subclass but no
     * Browser constant, so its browser() is whatever name parsing matched, or UNKNOWN.
     */
    private static UserAgent createAgent() {

        String ua = Window.Navigator.getUserAgent().toLowerCase();
        if (ua.contains("msie")) {
            return new IEUserAgent();
        } else if (ua.contains("chrome")) {
            return new ChromeUserAgent();
        } else if (ua.contains("firefox")) {
            return new FireFoxUserAgent();
        } else if (ua.contains("safari")) {
            return new SafariUserAgent();
        } else if (ua.contains("opera")) {
            return new OperaUserAgent();
        }
        return new UnknownUserAgent();
    }

    private static class IEUserAgent extends UserAgent {

        public IEUserAgent() {
        }

        /**
         * Example: msie 8.0 parses to [8, 0] and fails greaterThanOrEqual(9), so this returns
         * false.
         */
        @Override
        public boolean supportInputEvent() {

            // Input event is supported from IE 9.
            if (version().greaterThanOrEqual(9)) {
                return true;
            }
            return false;
        }
    }

    private static class FireFoxUserAgent extends UserAgent {

        public FireFoxUserAgent() {
        }

        /**
         * A pre-release such as 4.0b1 leaves the number array null, so this returns false although
         * the major number is 4.
         */
        @Override
        public boolean supportInputEvent() {

            // Input event is supported from Firefox 4.
            if (version().greaterThanOrEqual(4)) {
                return true;
            }
            return false;
        }

        /**
         * Firefox and Opera are the only agents here reporting no playback-rate support.
         */
        @Override
        public boolean supportMediaPlaybackRate() {
            return false;
        }

    }

    private static class ChromeUserAgent extends UserAgent {

        public ChromeUserAgent() {
        }

    }

    private static class SafariUserAgent extends UserAgent {

        public SafariUserAgent() {
        }

        /**
         * Uses the number after version when present; e.g. version/5.0 passes, version/4.1 fails.
         */
        @Override
        public boolean supportInputEvent() {

            // Input event is supported from Safari 5.
            if (version().greaterThanOrEqual(5)) {
                return true;
            }
            return false;
        }
    }

    private static class OperaUserAgent extends UserAgent {

        public OperaUserAgent() {
        }

        @Override
        public boolean supportMediaPlaybackRate() {
            return false;
        }

    }

    private static class UnknownUserAgent extends UserAgent {

        public UnknownUserAgent() {
        }

    }

}
