package archive;

import java.io.File;
import java.nio.file.Files;

/**
 * File utilities.
 */
public class FileUtils
{
  public static volatile boolean logDeletes = false;
  public static volatile boolean cleanupPending = false;
  
  /**
   * Deletes all files and subdirectories under sourceDir.
   * @param sourceDir A java.io.File whose content is to be deleted
   * @return true if all deletions were successful. If a deletion fails, the method stops 
   *   attempting to delete and returns false.
   */
  public static boolean deleteRecursively(File sourceDir)
  {
    return deleteRecursivelyWith(sourceDir, null); 
  }
  
  /**
   * Deletes all files and subdirectories under sourceDir, notifying the listener (if any)
   * of each deletion and failure.
   * @param sourceDir A java.io.File whose content is to be deleted
   * @return true if all deletions were successful. If a deletion fails, the method stops 
   *   attempting to delete and returns false.
   */
  public static boolean deleteRecursivelyWith(File sourceDir, FileDeleteListener listener)
  {
    File[] children = sourceDir.listFiles();
    if (children != null)
    {
      for (int i=0; i < children.length; i++)
      { 
        // Children are emptied depth-first before their own delete, because a directory can only
        // be removed once it is empty. A symbolic link is not followed; it is deleted as a link.
        if (!Files.isSymbolicLink(children[i].toPath()) && !deleteRecursivelyWith(children[i], listener))
          return false;
  
        // the size is only needed (and read before deleting) when there is a listener
        long size = listener == null ? -1 : children[i].length();
        // The first failure stops the whole walk, and the remaining siblings are left in place.
        if (!deleteFile(children[i]))
        {
          if (listener != null)
            listener.onFailed(children[i]);
          return false;  
        }    
        
        if (listener != null)
          listener.onDeleted(children[i], size);
      }
    }
    
    return true;
  }
  
  /**
   * Delete the given file, returning a boolean on the success of the
   * deletion. If the 'logDeletes' property is true, delete attempts are logged, regardless
   * of whether they were successful or not.
   * @param file the file that is to be deleted
   * @return a boolean flag on the success of the file deletion attempt
   */
  public static boolean deleteFile(File file)
  {
    if (file == null)
    { return false;
    }
    
    // The log line records the outcome and the calling stack trace, and the result is returned
    // either way.
    if (logDeletes)
    { boolean success = file.delete();
      String message = "Delete: " + file.getAbsolutePath() + 
                       " [deleted=" + success + 
                       "]: " + StackTraces.currentStackTraceString();
      System.out.println(Logger.format3(3, "FILE-DELETE", message, true));
      return success;
    }
    
    else
      return file.delete();
  }


  /**
   * Return the file extension for the given fileName. If no extension found,
   * null is returned.
   */
  public static String fileExtension(String fileName)
  {
    if (fileName == null) return null;

    // Uses the last dot, so "a.tar.gz" gives "gz", and a trailing dot such as "a." gives null.
    int index = fileName.lastIndexOf('.');
    if (index == -1) return null;

    String extension = fileName.substring(index+1);
    if (extension.length() == 0) return null;
    return extension;
  }
  
}
