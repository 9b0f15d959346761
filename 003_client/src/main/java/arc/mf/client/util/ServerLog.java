/*
 * Sends log messages to the server by executing the server.log service with app, event and msg
 * arguments written as XML. A shared static application name, gui until setApplication changes it,
 * fills in the app for every shorthand call that omits one. The info, warn and error methods only
 * pick a Level and delegate to log, which fires the request and ignores both the response and any
 * error.
 */
package arc.mf.client.util;

import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import java.util.List;

public class ServerLog {

    public static enum Level {
        /**
         * Each constant carries the event text sent to the server, so WARN goes out as warning
         * rather than its own name.
         */
        INFO("info"), WARN("warning"), ERROR("error");

        private String _as;

        private Level(String as) {
            _as = as;
        }

        public String asString() {
            return _as;
        }
    }

    private static String _app = "gui";

    public static String application() {
        return _app;
    }

    public static void setApplication(String app) {
        _app = app;
    }

    public static void log(Level level, String msg) {

        log(_app, level, msg);
    }

    public static void log(String app, Level level, String msg) {

        XmlStringWriter args = new XmlStringWriter();
        args.add("app", app);
        args.add("event", level.asString());
        args.add("msg", msg);
        RemoteServer.execute("server.log", args.document(), new ResponseHandler() {

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
            }

            @Override
            public void processError(Throwable se) {
            }
        });
    }

    public static void info(String msg) {

        info(_app, msg);
    }

    public static void info(String app, String msg) {

        log(app, Level.INFO, msg);
    }

    public static void warn(String msg) {

        warn(_app, msg);
    }

    public static void warn(String app, String msg) {

        log(app, Level.WARN, msg);
    }

    public static void error(String msg) {

        error(_app, msg);
    }

    public static void error(String app, String msg) {

        log(app, Level.ERROR, msg);
    }
}
