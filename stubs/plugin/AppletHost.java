/*
 * Stand-in for a browser's Java plug-in, the host of the project's applets (these machines have
 * neither): it does the plug-in's part and no more. It serves the folder given, which holds
 * dtiagent.jar, as the applet's code base on 127.0.0.1 (with Last-Modified and the arc.check.sum
 * CRC header the agent download checks), or takes the code base given with -codebase (the data
 * server, for DesktopIntegration); it runs DTIApplet, or the applet class given with -applet. It
 * gives the applet an AppletStub and an AppletContext that is also the page's
 * window for the bridge (netscape.javascript.JSObject): the window's members are the page's
 * variables, arc_mf_DTI_agent_launch_path being the jar in the code base, and
 * arc_mf_DTI_agent_async_response a function. It calls init and start, then reads the page's
 * calls to the applet from standard input, one a line, its words separated by tabs:
 *
 *   method [argument ...]   the applet's public method of that name, with the arguments given
 *   drop path ...           the files dropped on the drop zone, through the zone's transfer handler
 *
 * and prints each answer as "= value"; what the applet sets on the window as "set name=value";
 * each call of the async function as "async id response". At the end of input it calls stop and
 * destroy. It needs a display (e.g. xvfb-run) and leaves out jdk.jsobject (see README):
 *
 *   java --limit-modules java.se,jdk.httpserver,jdk.unsupported -cp dtiagent.jar plugin.AppletHost
 *       [-applet CLASS] [-codebase URL] [DIR [cookie]]
 */
package plugin;

import arc.mf.dti.applet.DTIApplet;
import archive.FileDropHandler;

import com.sun.net.httpserver.HttpServer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class AppletHost extends JSObject implements AppletContext, AppletStub {

    private final Map<String, Object> window = new HashMap<>();
    private final URL codeBase;
    private final Applet applet;

    private AppletHost(Applet applet, URL codeBase, String cookie) {
        this.applet = applet;
        this.codeBase = codeBase;
        window.put("arc_mf_DTI_agent_launch_path", codeBase + "dtiagent.jar");
        window.put("arc_mf_DTI_agent_cookie", cookie);
        window.put("arc_mf_DTI_agent_async_response", new JSObject() {
            public Object getMember(String name) {
                return null;
            }

            public void setMember(String name, Object value) {
            }

            public Object call(String name, Object... args) {
                print("async " + args[1] + " " + args[2]);
                return null;
            }
        });
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        String appletClass = DTIApplet.class.getName();
        URL codeBase = null;
        while (!rest.isEmpty() && rest.get(0).startsWith("-")) {
            String option = rest.remove(0);
            if (option.equals("-applet")) {
                appletClass = rest.remove(0);
            } else {
                codeBase = new URL(rest.remove(0));
            }
        }
        Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        String cookie = rest.size() > 1 ? rest.get(1) : null;
        if (codeBase != null) {
            new AppletHost(applet, codeBase, cookie).run();
            return;
        }
        File dir = new File(rest.get(0));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            CRC32 crc = new CRC32();
            crc.update(body);
            SimpleDateFormat http1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http1.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", http1.format(new Date(f.lastModified())));
            ex.getResponseHeaders().set("arc.check.sum", Long.toHexString(crc.getValue()));
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        new AppletHost(applet, new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/"), cookie).run();
    }

    private void run() throws Exception {
        applet.setStub(this);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("DTI");
            frame.add(applet);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
        print("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            List<String> words = new ArrayList<>(Arrays.asList(line.split("\t")));
            String name = words.remove(0);
            try {
                print("= " + (name.equals("drop") ? drop(words) : call(name, words)));
            } catch (Throwable t) {
                print("= failed: " + t);
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    /** The applet's public method of that name, called with the arguments as its parameters take them. */
    private Object call(String name, List<String> args) throws Exception {
        for (Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(args.get(i)) : args.get(i);
                }
                try {
                    return m.invoke(applet, values);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Drops the files on the drop zone through its own transfer handler. */
    private Object drop(List<String> paths) throws Exception {
        List<File> files = new ArrayList<>();
        for (String p : paths) {
            files.add(new File(p));
        }
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
        for (Window w : Window.getWindows()) {
            JComponent zone = zone(w);
            if (zone != null) {
                return zone.getTransferHandler().importData(zone, t);
            }
        }
        return "no drop zone";
    }

    private static JComponent zone(Component c) {
        if (c instanceof JComponent && ((JComponent) c).getTransferHandler() instanceof FileDropHandler && c.isShowing()) {
            return (JComponent) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JComponent zone = zone(child);
                if (zone != null) {
                    return zone;
                }
            }
        }
        return null;
    }

    /** A line of output; line breaks in the line are written as \n. */
    private static synchronized void print(String line) {
        System.out.println(line.replace("\n", "\\n"));
        System.out.flush();
    }

    // The page's window, for the bridge.

    public Object getMember(String name) {
        return window.get(name);
    }

    public void setMember(String name, Object value) {
        window.put(name, value);
        print("set " + name + "=" + value);
    }

    /**
     * Ignores the name and gives null, where the plug-in calls the page's function of that name
     * and returns its result.
     */
    public Object call(String name, Object... args) {
        return null;
    }

    // AppletStub

    public boolean isActive() {
        // Always true, where the plug-in gives false before start and after stop.
        return true;
    }

    /**
     * The code base, where the plug-in gives the URL of the page.
     */
    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        // Null for every name, where the plug-in gives the applet tag's parameter values.
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext: the page has no other applets, images or sounds.

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return java.util.Collections.enumeration(List.of(applet));
    }

    /**
     * Does nothing, where the plug-in has the browser show the page.
     */
    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return java.util.Collections.emptyIterator();
    }
}
