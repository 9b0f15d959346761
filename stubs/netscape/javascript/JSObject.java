/*
 * Stand-in for the Java plug-in's bridge to the page the applet is in (netscape.javascript.JSObject;
 * JDK 17 keeps the class in its jdk.jsobject module, but no longer getWindow(Applet), so the build
 * leaves that module out: see README). Only the members DTIApplet calls. The page's window is the
 * applet's AppletContext, when the host that runs the applet hands it one that is a JSObject.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public abstract Object getMember(String name);

    public abstract void setMember(String name, Object value);

    public abstract Object call(String name, Object... args);

    public static JSObject getWindow(Applet applet) {
        Object context = applet.getAppletContext();
        // Null when the context is no JSObject; the plug-in's getWindow throws JSException
        // instead.
        return (context instanceof JSObject) ? (JSObject) context : null;
    }
}
