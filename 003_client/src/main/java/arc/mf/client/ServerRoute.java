package arc.mf.client;

import arc.mf.client.util.StringUtil;

/**
 * A named route always gets EXECUTE_AT_TARGET, and its identity is the last dot-separated part, so
 * "a.b.c" gives "c". Routes built from a mode have no name.
 */
public class ServerRoute {

    /*
     * Local execution mode.
     */
    public final static int EXECUTE_LOCAL = 1;

    /*
     * Multi-server distributed execution on any one available.
     */
    public final static int EXECUTE_DISTRIBUTED_FIRST = 2;

    /*
     * Multi-server distributed execution on all.
     */
    public final static int EXECUTE_DISTRIBUTED_ALL = 3;

    /*
     * A target server has been provided.
     */
    private final static int EXECUTE_AT_TARGET = 4;

    private String _route; // A server identity, or null if default route
    private int _emode; // The route execution mode

    public ServerRoute(String route) {
        _route = route;
        if (route == null) {
            _emode = EXECUTE_LOCAL;
        } else {
            _emode = EXECUTE_AT_TARGET;
        }
    }

    public ServerRoute(int emode) {
        _emode = emode;
        _route = null;
    }

    /**
     * Equality compares only server identities: "x.y" equals "y", and two mode-only routes are
     * equal whatever their modes.
     */
    public boolean equals(Object o) {
        if (o instanceof ServerRoute) {
            ServerRoute or = (ServerRoute) o;
            return StringUtil.equals(serverIdentity(), or.serverIdentity());
        }
        return false;
    }

    public String target() {
        return _route;
    }

    public String serverIdentity() {
        if (_route == null) {
            return null;
        }
        int idx = _route.lastIndexOf('.');
        if (idx == -1) {
            return _route;
        } else {
            return _route.substring(idx + 1);
        }
    }

    public int executeMode() {
        return _emode;
    }

    /**
     * A null route gives null rather than a local route.
     */
    public static ServerRoute create(String route) {
        if (route == null) {
            return null;
        }
        return new ServerRoute(route);
    }

}
