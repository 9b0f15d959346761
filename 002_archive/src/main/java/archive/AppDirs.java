/*
 * Resolves and creates the application's directory tree, rooted at a directory named by the static
 * appName and resolved against the working directory. getAppDir and getSubDir create directories
 * on demand with mkdirs. getVolatileDir, getTmpDir and getLogsDir cache their File in static
 * fields under the class lock, so each is built once per JVM. setAppName must run before the first
 * directory lookup, and a later rename does not move directories already cached.
 */
package archive;

import arc.lock.LockFile;

import java.io.File;
import java.util.List;

public class AppDirs
{

  //////////////////////////////////////////////////////////////////////////////
  //
  //  PROPERTY OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public static String getAppName()
  {

    return appName;
    
  } // getAppName()



  public static void setAppName (String name)
  {

    appName = name;

  } // setAppName()
    
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public static File getAppDir (String tag)
  {

    // A null appName makes this File constructor throw NullPointerException, so the name has to be
    // set first.
    File appDir = new File (getAppName());
    
    return getSubDir (appDir, tag);
    
  } // getAppDir()



  public static synchronized File getSubDir (File rootDir, String name)
  {

    File res = new File (rootDir, name);
    
    // mkdirs creates any missing parents and does nothing if the directory already exists; its
    // result is not checked, so the File is returned either way.
    res.mkdirs();

    return res;
    
  } // getSubDir()
  
  
  
  public static synchronized File getVolatileDir()
  {

    if (volatileDir == null)
      volatileDir = getAppDir ("volatile");
    
    return volatileDir;
    
  } // getVolatileDir()



  public static synchronized File getTmpDir()
  {

    if (tmpDir == null)   
      tmpDir = getSubDir (getVolatileDir(), "tmp");

    
    return tmpDir;
    
  } // getTmpDir()



  public static synchronized File getLogsDir()
  {

    if (logsDir == null)
      logsDir = getSubDir (getVolatileDir(), "logs");


    return logsDir;

  } // getLogsDir()



  public static synchronized File getLogDir (String tag)
  {

    // Example: with appName "app", getLogDir ("job") yields app/volatile/logs/job, creating each
    // level as needed.
    return getSubDir (getLogsDir(), tag);

  } // getLogDir()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private static String appName;
  private static String rootName;
  private static File volatileDir;
  private static File tmpDir;
  private static File cacheDir;
  private static File configDir;
  private static File dataDir;
  private static File logsDir;
  private static File backupDir;
  
  private static LockFile lock;
  
  private static List listeners;
  private static Thread shutdownThread;
  
  static {
    
    appName = null;
    rootName = null;
    
    volatileDir = null;
    tmpDir = null;
    cacheDir = null;
    configDir = null;
    dataDir = null;
    logsDir = null;
    backupDir = null;
    
  }
  
  
    
} // AppDirs
