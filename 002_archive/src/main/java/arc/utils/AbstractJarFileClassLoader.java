package arc.utils;

import archive.JarEntryUrlHandler;
import archive.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A class loader that loads classes and resources from a jar file.
 * Classes are first looked up with the system class loader, then in
 * the jar file and then in the sibling loaders.
 * If a parent loader is set, classes and resource streams are
 * requested from the parent loader.
 */
public abstract class AbstractJarFileClassLoader
extends ClassLoader {


  /**
   * Raised when a class file has a version this VM does not support; it is passed on
   * instead of trying the next loader.
   */
  public static class ExUnsupportedClassVersionError
  extends UnsupportedClassVersionError {
    public ExUnsupportedClassVersionError(String className, String message) {
      super(className + ": " + message);
    }
  }


  /** Debugging messages are used if this flag is set to true. */
  private static volatile boolean debug = false;


  /**
   * Opened lazily by openJar and set to null by close. It is guarded by the classCache lock.
   */
  private JarFile jarFile;

  /**
   * Other class loaders that are searched when a class or resource
   * is not found in this class loader.
   */
  private List siblingLoaders;

  /**
   * The location of class files in the jar archive,
   * if null, the base folder is the folder of packages.
   */
  private String basePath;
  
  private Vector pendingEntries;
  private String otherSource;
  /**
   * Also serves as the lock for jarFile and closed.
   */
  private Hashtable classCache = new Hashtable();
  private boolean closed;

  private AbstractJarFileClassLoader parent;

  
  protected abstract File getJarFile();
  
  /**
   * Returns the name of this class loader.
   * This is to help debugging only.
   * @return the name of this class loader.
   */
  protected abstract String getLoaderName();


  /**
   * Marks the loader closed so findOwnClass then throws. openJar still reopens the jar for
   * resource lookups.
   */
  public void close()
  throws IOException {
    
    synchronized (this.classCache) {
      if (this.jarFile != null) {
        this.jarFile.close();
        this.jarFile = null;
      }
      this.classCache.clear();
      this.closed = true;
    }
    if (this.siblingLoaders != null) {
      for (Object loader : this.siblingLoaders) {
      }
    }
   
  }


  @Override
  public void finalize()
  throws IOException {
    close();
  }


  /**
   * Runs under the lock so concurrent callers share one JarFile instead of each opening their own.
   */
  private JarFile openJar()
  throws IOException {
    synchronized(this.classCache) {
      if (this.jarFile == null) {
        this.jarFile = new JarFile(getJarFile());
      }
      return this.jarFile;
    }
  }


  /**
   * Gets the resource for the given name from the jar file
   * of this class loader.
   * Returns null if the resource is not found.
   *
   * @param name the name of the resource.
   * @return the resource or null if not found.
   */
  @Override
  public URL getResource(String name) {
    try {

      JarFile file = openJar();

      ZipEntry entry = file.getEntry(name);

      if (entry == null) return null;

      return new URL("file", null, -1, name,
        new JarEntryUrlHandler(file, entry));

    }
    catch (Throwable ex) {
      System.out.println("Error accessing resource from plugin:");
      ex.printStackTrace();
      return null;
    }
  }
  

    /**
     * The parent is searched only when this loader and its siblings find nothing. Never returns
     * null.
     */
    @Override
    public Enumeration getResources(String name) {
    	
      if (debug) System.out.println(getLoaderName() + ": Loading resource: " + name);

      Enumeration resources  = findResources(name);
      if (debug) {
        if (resources == null) {
          System.out.println(getLoaderName() + ": Resource NOT FOUND (self): " + name);
        }
        else {
          System.out.println(getLoaderName() + ": Resource FOUND (self): " + name);
        }
      }

      if ((resources == null) || (!resources.hasMoreElements())) {
        if (parent != null) {
          if (debug) System.out.println(getLoaderName() + ":   Searching in parent");
          resources  = parent.findResources(name);
          if (debug) {
            if (resources == null) {
              System.out.println(getLoaderName() + ": Resource NOT FOUND (parent): " + name);
            }
            else {
              System.out.println(getLoaderName() + ": Resource FOUND (parent): " + name);
            }
          }
        }
      }

      // return empty enumeration if resource is still not found
      if (resources == null) resources = new java.util.Vector().elements();

      return resources;
    }


    // return an enumeration with URLs
    protected Enumeration findResources(String name) {

      java.util.Enumeration selfResources = findSelfResources(name);
      Enumeration otherResources = findOtherResources(name);

      java.util.Enumeration resources = selfResources;
      // concatenate the streams, unless one is null
      if (otherResources != null) {
        if (resources == null) {
          resources = otherResources;
        }
        else {
          // add the other resources to the already found resources
          java.util.Vector merged = new java.util.Vector();
          while (resources.hasMoreElements()) {
            merged.add(resources.nextElement());
          }
          while (otherResources.hasMoreElements()) {
            merged.add(otherResources.nextElement());
          }
          resources = merged.elements();
        }
      }

      // return the found resources
      if (debug && resources != null) {
        System.out.println(getLoaderName() + ": Found resource(s): " + name);
      }
      return resources;
    }

    
    /**
     * Collects the non-directory entries directly under name. Each URL carries the requested name
     * rather than the entry's own name. Returns an empty enumeration, never null, even after an
     * error.
     */
    private Enumeration findSelfResources(String name) {

      try {

        java.util.Vector resources = null;
        JarFile file = openJar();

        // look for all directly contained entries
        java.util.Enumeration iter = file.entries();
        while (iter.hasMoreElements()) {
          JarEntry entry = (JarEntry)iter.nextElement();

            if (!entry.isDirectory() && matchesDirectEntry(entry.getName(), name)) {

              // create the url
              URL selfResource =
                new URL("file", null, -1, name,
                new JarEntryUrlHandler(file, entry));

              // add the resource to the collection
              if (resources == null) {
                resources = new java.util.Vector();
              }
              resources.add(selfResource);
            }
        }

        // look for resources in sibling loaders
        Enumeration otherResources = findOtherResources(name);
        // concatenate the streams, unless one is null
        if (otherResources != null) {
          if (resources == null) {
            resources = new java.util.Vector();
          }
          while (otherResources.hasMoreElements()) {
            resources.add(otherResources.nextElement());
          }
        }

        // return the found resources
        if (resources == null) {
          return new java.util.Vector().elements();
        }
        else {
          return resources.elements();
        }
      }
      catch (Throwable ex) {
        System.out.println("Error accessing resources from plugin:");
        ex.printStackTrace();
        return new java.util.Vector(0).elements();
      }
    }


    /**
     * The first sibling with a non-empty result wins, and siblings that throw are skipped. Returns
     * null when there are no siblings or no match.
     */
    private Enumeration findOtherResources(String name) {

      if (this.siblingLoaders == null) return null;

      if (debug) System.out.println(getLoaderName() + ": Searching for resource: " + name + ", looking at others..");
      // look in other loaders
      int i = 0;
      while (i < this.siblingLoaders.size()) {
        AbstractJarFileClassLoader loader =
          (AbstractJarFileClassLoader)this.siblingLoaders.get(i);

        try {
          java.util.Enumeration resources = loader.findSelfResources(name);
          if (resources != null && resources.hasMoreElements()) {
            return resources;
          }
        }
        catch (Throwable ignoreAndLoopAround) {
          // no need to stop here
        }
        i++;
      }
      return null; // not found
    }


    // returns true if the entryName is contained
    // directly in the folder specified by baseName (no embedded folders)
    private static boolean matchesDirectEntry(
        String entryName, String baseName) {
      // must start with the base name
      if (!entryName.startsWith(baseName)) return false;
      // cannot have any more directory separators
      if (entryName.indexOf('/', baseName.length()) == -1) return true;
      return false;
    }


  /**
   * With a parent set, only the parent's lookup is used and this loader's own jar is not searched
   * directly.
   */
  @Override
  public InputStream getResourceAsStream(String name) {
    if (debug) System.out.println(getLoaderName() + ": Requesting stream for resource: " + name);
    if (this.parent != null) {
      if (debug) System.out.println(getLoaderName() + ": Searching for resource (in parent): " + name);
      InputStream inputStream = parent.findResourceStream(name);
      if (debug) {
        if (inputStream == null) {
          System.out.println(getLoaderName() + ": Resource (stream) NOT FOUND: " + name);
        }
        else {
          System.out.println(getLoaderName() + ": Resource (stream) FOUND: " + name);
        }
      }
      return inputStream;
    }
    else {
      if (debug) System.out.println(getLoaderName() + ": Searching for resource (in self): " + name);
      InputStream inputStream = findResourceStream(name);
      if (debug) {
        if (inputStream == null) {
          System.out.println(getLoaderName() + ": Resource (stream) NOT FOUND (self): " + name);
        }
        else {
          System.out.println(getLoaderName() + ": Resource (stream) FOUND (self): " + name);
        }
      }
      return inputStream;
    }
  }


  /**
   * The whole entry is buffered in memory. If it is absent, siblings are asked in list order.
   * Errors are printed and give null.
   */
  protected InputStream findResourceStream(String name) {

    try {

      byte[] bytes = readResourceBytes(name);
      if (bytes == null) {
        // look for bytes in sibling loaders...
        if (this.siblingLoaders != null) {

          if (debug) System.out.println(getLoaderName() + ": Trying other loaders (" + this.siblingLoaders.size() + "): " + name);
          int i = 0;
          while (i < this.siblingLoaders.size()) {
            AbstractJarFileClassLoader loader =
                    (AbstractJarFileClassLoader)this.siblingLoaders.get(i);

            InputStream inputStream = loader.findResourceStream(name);
            if (inputStream != null) {
              if (debug) System.out.println(getLoaderName() + ": Searching for resource (found in other loader): " + name);
              return inputStream;
            }
            i++;
          }

        }

        if (debug) System.out.println(getLoaderName() + ": Searching for resource (NOT found in other loader): " + name);
        return null;
      }

      if (debug) System.out.println(getLoaderName() + ": Searching for resource (found in self): " + name);
      return new ByteArrayInputStream(bytes);

    }
    catch (Throwable ex) {
      System.out.println("Error accessing resource from plugin:");
      ex.printStackTrace();
      return null;
    }
  }


  /**
   * For example, "a/" with "/b" gives "a/b", and "a" with "b" gives "a/b". A null first path
   * returns the second unchanged.
   */
  private String joinPath(String path1, String path2) {
    if (path1 == null) return path2;
    if (path1.endsWith("/") && path2.startsWith("/")) {
      if (path2.length() == 0) return path1;
      return path1 + path2.substring(1);
    }
    if (path2.startsWith("/")) return path1 + path2;
    return path1 + "/" + path2;
  }


  /**
   * Returns null when the entry is absent. Every other failure, including checked IOExceptions, is
   * thrown on unchecked through rethrow.
   */
  private byte[] readResourceBytes(String entryName) {

    try {
      JarFile file = openJar();

      ZipEntry entry = file.getEntry(entryName);

      if (entry == null) return null;

      InputStream inputStream = file.getInputStream(entry);

      try {
        // read the contents of the jar file
        long size = entry.getSize();
        // The size is -1 when it is unknown, so 512 is only the starting capacity and the buffer
        // grows.
        if (size == -1) {
          // unknown size - initial array size is 512 bytes
          size = 512;
        }
        else {
          // the size has been defined, check it is within normal bounds
          if (size > Integer.MAX_VALUE) {
            throw new Exception("Resource " + entryName +
              " is too big - size (bytes): " + size);
          }
        }

        // create the output stream with the given size
        java.io.ByteArrayOutputStream outputStream =
          new ByteArrayOutputStream((int)size);

        // copy the file into the output stream
        StreamUtils.copy(inputStream, outputStream);

        // convert the contents of the stream to a byte array
        return outputStream.toByteArray();
      }
      finally {
        // always close the input stream that leads to an open jar file
        inputStream.close();
      }
    }
    catch (Throwable ex) {
      throw rethrow(ex);
    }
  }


  /**
   * Resolves by default.
   */
  @Override
  public Class loadClass(String className)
  throws ClassNotFoundException {
    return loadClass(className, true);
  }


  @Override
  public Class loadClass(String className, boolean resolve)
  throws ClassNotFoundException {

    if (debug) System.out.println(getLoaderName() + ": Loading class: " + className);

    // With a parent set, lookup goes entirely through the parent's own jar and its siblings, never
    // through this loader's jar.
    if (this.parent == null) {

      Class clazz = findClassOrFail(className, resolve);
      return clazz;
    }
    else {
      if (debug) System.out.println(getLoaderName() + ":   Searching in parent");
      Class clazz = parent.findClassInternal(className, resolve);
      if (clazz == null) {
        throw new ClassNotFoundException(className);
      }
      return clazz;
    }
    
  }


  private Class findClassOrFail(String className, boolean resolve)
  throws ClassNotFoundException {
    Class clazz = findClassInternal(className, resolve);
    if (clazz == null) {
      throw new ClassNotFoundException(className);
    }
    return clazz;
  }


  /**
   * This loader's own jar is tried first, then the siblings in order.
   */
  private Class findClassInternal(String className, boolean resolve)
  throws ClassNotFoundException {

    Class clazz = findOwnClass(className, resolve);
    if (clazz == null) {
      clazz = findInOtherLoaders(className, resolve);
    }
    else {
      if (debug) System.out.println(getLoaderName() + ": Found class: " + className);
    }
    return clazz;
  }


  /**
   * Lookup order: closed check, cache, system class loader, then this jar. Returns null when the
   * jar has no such class, so the caller can try siblings.
   */
  private Class findOwnClass(String className, boolean resolve)
  throws ClassNotFoundException {

    synchronized (this.classCache) {
      if (this.closed) {
        throw new ClassNotFoundException(className +
            ": class loader has been closed.");
      }
      Class clazz = (Class)this.classCache.get(className);
      if (clazz != null) return clazz;
    }

    // System classes always take precedence, so a copy inside the jar is never defined.
    try {
      // try loading the class from the system class loader first
      return super.findSystemClass(className);
    }
    catch (ClassNotFoundException ex) {
      // not a system class
    }
    catch (UnsupportedClassVersionError ex) {
      // Wrapped in its own type so that findInOtherLoaders passes it on instead of trying the next
      // sibling.
      throw new AbstractJarFileClassLoader.ExUnsupportedClassVersionError(className,
        ex.getMessage());
    }

    // open the jar file for continued class loading
    try {
      openJar();
    }
    catch (UnsupportedClassVersionError ex) {
      throw new AbstractJarFileClassLoader.ExUnsupportedClassVersionError(className,
        ex.getMessage());
    }
    catch (Throwable ex) {
      // If the jar cannot be opened, the loader closes, so later class lookups fail with "closed".
      try {
        // try to close the open jar 
        close();
      }
      catch (Throwable ignore) {
      }
      throw new ClassNotFoundException(
          className+": "+ex.getMessage(), ex);
    }

    
    // read the class bytes
    byte[] bytes = null;
    try {
      bytes = readClassBytes(className);
    }
    catch (Throwable ex) {
      System.out.println("Class load error: ");
      ex.printStackTrace();
      throw new ClassNotFoundException(className+": "+ex.getMessage());
    }

    if (bytes == null) {
      // class not found in the jar file contents
      return null;
    }

    // define the package of the class if it is not known yet
    int j = className.lastIndexOf('.');
    // Classes in the default package get no package. Other packages are defined without manifest
    // data the first time one of their classes is found.
    if (j != -1) {
      String packageName = className.substring(0, j);
      Package packageObj = super.getPackage(packageName);
      if (packageObj == null) {
        super.definePackage(packageName,
          null, null, null, null, null, null, null);
      }
    }

    Class clazz = defineClass(className, bytes, 0, bytes.length);
    if (clazz == null) {
      throw new ClassFormatError(className);
    }
    if (resolve) resolveClass(clazz);

    // cache the class since it has been found in this loader
    synchronized (this.classCache) {
      // Only classes defined by this loader are cached. System classes are looked up again on each
      // call.
      this.classCache.put(className, clazz);
    }

    return clazz;
  }


  /**
   * Siblings are tried in list order. Failures are ignored, except an unsupported class version,
   * which ends the search.
   */
  private Class findInOtherLoaders(String className, boolean resolve) {

    if (this.siblingLoaders == null) return null;

    // not found in this jar file - try the other class loaders
    if (debug) System.out.println(getLoaderName() + ": Not found class: " + className + ", looking at others..");
    int i = 0;
    while (i < this.siblingLoaders.size()) {
      AbstractJarFileClassLoader loader = (AbstractJarFileClassLoader)this.siblingLoaders.get(i);

      try {
        Class clazz = loader.findClassInternal(className, resolve);
        if (clazz != null) return clazz;
      }
      catch (AbstractJarFileClassLoader.ExUnsupportedClassVersionError ex) {
        // do NOT ignore this error and loop around!
        // throw it again!
        throw ex;
      }
      catch (Throwable ignoreAndLoopAround) {
        // class may not be an own class of the other loader;
        // no need to stop here
      }

      i++;
    }
    // class not found
    return null;
  }


  /**
   * For example, basePath "classes" and class "a.b.C" give "classes/a/b/C.class". Dots in basePath
   * are replaced as well.
   */
  private byte[] readClassBytes(String className) {

    // compute the path of the class file within the jar file
    String path;
    if (this.basePath != null) {
      path = joinPath(this.basePath, className);
    }
    else {
      path = className;
    }
    // replace all dots with slashes
    path = path.replaceAll("\\.", "/");

    // just read the resource since class files and resource files
    // are stored in exactly the same form within the jar file
    path += ".class";
    byte[] bytes = readResourceBytes(path);
    if (bytes == null) {
      // try other class paths if the bytes are not found
      bytes = readClassBytesFallback(className);
    }
    return bytes;
    
  }


  private byte[] readClassBytesFallback(String className) {
    if (this.otherSource == null) return null;

    initPendingEntries();

    return null;
  }


    private void initPendingEntries() {
      if (this.pendingEntries != null) return;
      this.pendingEntries = new Vector();
    }

  /**
   * Throws any Throwable unchecked: T is inferred as an unchecked type at the call site and erased
   * at runtime. The return type lets callers write "throw rethrow(ex)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
  throws T {
    throw (T)throwable;
  }
  
  
}
