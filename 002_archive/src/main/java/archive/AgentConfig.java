/*
 * Holds the agent's settings in one lazily created instance. load() creates the instance on first
 * call and fills it from configuration.xml in the base directory. Each setter rewrites that whole
 * file through save() and then calls the registered listeners. The settings are the JVM memory
 * size and model, the cache directory, and a map of XML configuration blocks keyed by type. The
 * static base directory is resolved once and cached, so setBaseDir must run before the first
 * getBaseDir if another root is wanted; the lock, rendezvous and log file paths are all built from
 * it.
 */
package archive;

import arc.xml.XmlDoc;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AgentConfig {

    /**
     * Null until the first getBaseDir or setBaseDir; after that every derived path is built from
     * this value.
     */
    private static File baseDir = null; // base directory for agent files

    /**
     * Resolved on the first getDefaultCacheDir call, which also empties the directory's existing
     * children at that moment.
     */
    private static File defaultCacheDir = null; // default cache directory under java.io.tmpdir

    /**
     * The shared instance returned by every load() after the first.
     */
    private static AgentConfig instance = null;

    /**
     * Megabytes. readConfig falls back to 512 when the element is absent, and writeConfig leaves
     * the element out when the value is 512.
     */
    private long jvmMaxMemory = 512; // default max. memory of JVM
                                     // (Megabytes).

    private int jvmMemoryModel = 32; // default memory model of JVM (32-bit)

    /**
     * Initialising this field calls getDefaultCacheDir, so building the first instance can empty a
     * leftover default cache.
     */
    private File cacheDir = getDefaultCacheDir(); // the working cache directory

    /**
     * True while the default cache is in use. setCacheDir deletes the current directory only in
     * that case, so an overridden directory is never deleted when it is replaced.
     */
    private boolean useDefaultCache = true;

    /**
     * getCacheDir runs mkdirs once while this is false; setCacheDir resets it so the next
     * directory gets created on its next use.
     */
    private boolean cacheDirCreated = false; // whether the cache directory is
                                             // created or not (lazily)

    private boolean cacheOverridden = false; // whether the cache directory has
                                             // been overridden..

    private File failedCacheDir = null; // configured cache directory that could
                                        // not be created

    private Map configurations = null;

    /**
     * Created by the first addListener call. notifyListeners walks it in registration order, so a
     * listener added twice is called twice.
     */
    private List listeners = null;

    /**
     * Instances come from load(), which keeps the single shared one.
     */
    protected AgentConfig() {
    }

    /**
     * Synchronized like the setters that call notifyListeners, so adding a listener cannot
     * interleave with a notification on another thread.
     */
    public synchronized void addListener(ConfigListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * On the first call, asks a new ConfigLocator for the file under the key "DTI" and caches the
     * result; if the locator returns null, the next call asks again.
     */
    public static File getBaseDir() {
        if (baseDir == null) {
            ConfigLocator confLocator = new ConfigLocator();
            baseDir = confLocator.getConfigFile("DTI");
        }
        return baseDir;
    }

    /**
     * Replaces the cached root. Paths derived afterwards use the new root, but an instance already
     * loaded is not re-read.
     */
    public static void setBaseDir(File dir) {
        baseDir = dir;
    }

    /**
     * Builds java.io.tmpdir plus the fixed relative path. It removes the existing contents but
     * keeps the directory itself, and does not create the directory; getCacheDir does that. Any
     * failure is wrapped in a RuntimeException and leaves the field null, so the next call tries
     * again.
     */
    public static File getDefaultCacheDir() {
    if (defaultCacheDir == null) {
            try {   
                File d = (new File(System.getProperty("java.io.tmpdir") +"/Examplesoft/DTI/cache"));
                if(d.exists())
                    FileDeleter.deleteChildren(d);
                defaultCacheDir = d;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        return defaultCacheDir;
    }

    public long getJvmMaxMemory() {
        return jvmMaxMemory;
    }

    public int getJvmMemoryModel() {
        return jvmMemoryModel;
    }

    /**
     * Creates the directory tree on first use. The flag is set whatever mkdirs returns, so
     * creation is attempted once per directory change.
     */
    public File getCacheDir() {
        if (!cacheDirCreated) {
            cacheDir.mkdirs();
            cacheDirCreated = true;
        }
        return cacheDir;
    }

    /**
     * A null dir switches back to the default cache. A non-null dir must be a directory: an
     * existing plain file, or a missing path that mkdirs cannot create, raises an exception before
     * any state changes. For example, with the default cache in use, setCacheDir(new
     * File("/data/cache")) deletes the whole default cache, switches to /data/cache, marks it
     * overridden, saves a <cache> element and notifies listeners. Exceptions leave through
     * sneakyThrow unchanged, including checked ones this method does not declare.
     */
    public synchronized void setCacheDir(File dir) {
        try {
            if (dir != null) {
                if (dir.exists()) {
                    if (dir.isFile()) {
                        throw new Exception("Cache location must be a directory. The specified location is a file: " + dir);
                    }
                } else {
                    boolean ok = dir.mkdirs();
                    if (!ok) {
                        throw new Exception("Unable to create cache location: " + dir);
                    }
                }
            }
            /*
             * if the default cache is currently being used and cache dir is not null, then clean out the asset data.
             */
            if (useDefaultCache && (cacheDir != null)) {
                // Removes the directory itself, not just its children. This is why getCacheDir has
                // to recreate it when the default is chosen again.
                FileDeleter.deleteRecursively(cacheDir);
                cacheDir = null;
            }
            // Makes the next getCacheDir call run mkdirs for whichever directory is chosen below.
            cacheDirCreated = false;
            if (dir == null) {
                cacheDir = getDefaultCacheDir();
                cacheOverridden = false;
                useDefaultCache = true;
            } else {
                cacheDir = dir;
                cacheOverridden = true;
                useDefaultCache = false;
            }
            // A successful explicit setting supersedes a configured path that readConfig could not
            // create.
            failedCacheDir = null;
            // The file is written before listeners run; if save throws, no listener is notified.
            save();
            notifyListeners();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * These four paths are rebuilt from getBaseDir on every call, so they follow a later
     * setBaseDir.
     */
    public static File getLockFile() {
        return new File(getBaseDir(), ".lock");
    }

    public static File getRendezvousFile() {
        return new File(getBaseDir(), ".rendezvous");
    }

    public static File getSupervisorLog() {
        return new File(getBaseDir(), "logs/supervisor.log");
    }

    public static File getAgentLog() {
        return new File(getBaseDir(), "logs/agent.log");
    }

    /**
     * Returns null both before any configuration exists and when no block has the given type.
     */
    public synchronized XmlElement getConfiguration(String type) {
        if (configurations == null) {
            return null;
        }
        return (XmlElement) configurations.get(type);
    }

    /**
     * A block with the same type replaces the earlier one. Because the map is a TreeMap, save
     * writes the blocks sorted by type.
     */
    public synchronized void setConfiguration(String type, XmlElement configuration) throws XmlDocMaker.ExNoRootNode,
            IOException {
        if (configurations == null) {
            configurations = new TreeMap();
        }
        configurations.put(type, configuration);
        save();
        notifyListeners();
    }

    /**
     * The instance is stored before parsing, so a missing or unreadable file still yields an
     * instance with default values. Parse errors are only printed. Values read before a failure
     * stay applied.
     */
    public static AgentConfig load() {
        if (instance != null) {
            return instance;
        }
        instance = new AgentConfig();
        File configFile = new File(getBaseDir(), "configuration.xml");
        if (!configFile.exists()) {
            return instance;
        }
        try {
            FileInputStream fis = new FileInputStream(configFile);
            try {
                XmlDoc xml = new XmlDoc();
                // The file is decoded as UTF-8, matching what save writes through
                // EncodedFileWriter.
                XmlElement root = xml.parse(new InputStreamReader(fis, "UTF-8"));
                instance.readConfig(root);
            } finally {
                fis.close();
            }
            return instance;
        } catch (Throwable e) {
            e.printStackTrace();
            return instance;
        }
    }

    /**
     * Rewrites configuration.xml in full from the current state, with a root element named
     * configuration. Write failures are printed and then rethrown to the caller.
     */
    public void save() throws XmlDocMaker.ExNoRootNode, IOException {
        XmlStringWriter w = new XmlStringWriter();
        w.startElement("configuration");
        writeConfig(w);
        w.endElement();
        File file = new File(getBaseDir(), "configuration.xml");
        try {
            EncodedFileWriter fw = new EncodedFileWriter(file);
            try {
                fw.write(w.getResult());
            } finally {
                fw.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Missing memory elements fall back to 512 and 32. A configured cache path that exists is used
     * as is, and a missing one is created. If creation fails, the path is kept only in
     * failedCacheDir and the current cache stays in use.
     */
    private void readConfig(XmlElement root) throws ExSyntaxError, XPath.ExInvalid {
        jvmMaxMemory = root.selectLongOr("jvm-max-memory-size", 512);
        jvmMemoryModel = root.selectIntOr("jvm-memory-model", 32);

        // -- cache dir
        String cache = root.selectText("cache");
        if (cache != null) {
            File f = new File(cache);
            if (f.exists()) {
                cacheDir = f;
                cacheOverridden = true;
                useDefaultCache = false;
            } else {
                boolean ok = f.mkdirs();
                if (ok) {
                    cacheDir = f;
                    cacheOverridden = true;
                    useDefaultCache = false;
                } else {
                    failedCacheDir = f;
                }
            }
        }

        if (configurations != null) {
            configurations.clear();
        }
        // Existing blocks were cleared above, so the file's blocks replace any held in memory.
        // When two blocks share a type, the last one wins.
        List l = root.selectList("configuration");
        if (l != null) {
            if (configurations == null) {
                configurations = new TreeMap();
            }
            for (Iterator it = l.iterator(); it.hasNext();) {
                XmlElement ce = (XmlElement) it.next();
                String type = ce.selectValue("@type");
                configurations.put(type, ce);
            }
        }
    }

    /**
     * Writes only values that differ from the defaults, in this order: memory size, memory model,
     * cache, then configuration blocks sorted by type. A cache path that failed to be created is
     * not written back, so it disappears from the file on the next save.
     */
    private void writeConfig(XmlWriter w) throws XmlDocMaker.ExNoRootNode {
        // -- jvm-max-memory-size: do not output if 512 (default)
        if (jvmMaxMemory != 512) {
            w.writeLongElement("jvm-max-memory-size", jvmMaxMemory);
        }

        // -- jvm-memory-model: do not output if 32 (default)
        if (jvmMemoryModel != 32) {
            w.writeIntElement("jvm-memory-model", jvmMemoryModel);
        }

        // -- cache: write to config if it is overridden.
        if (cacheOverridden) {
            w.writeElement("cache", cacheDir.getAbsolutePath());
        }

        if (configurations != null) {
            for (Iterator it = configurations.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                w.startElement("configuration", new String[] { "type", (String) e.getKey() });
                w.writeNode((XmlElement) e.getValue(), false);
                w.endElement();
            }
        }
    }

    /**
     * Runs from the synchronized setters, so each listener is called while this object's monitor
     * is held.
     */
    private void notifyListeners() {
        if (listeners == null) {
            return;
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ConfigListener c = (ConfigListener) it.next();
            c.onConfigChanged(AgentConfig.this);
        }
    }

    // rethrows the original exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as an unchecked exception, so the compiler accepts any
        // Throwable here. The return type lets call sites write "throw sneakyThrow(e)", but a
        // value is never actually returned.
        throw (T) thrown;
    }

}
