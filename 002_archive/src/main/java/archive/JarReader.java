package archive;

/**
 * Reads a jar archive. A jar is a zip archive; it is read as one, so META-INF/MANIFEST.MF comes out
 * as an ordinary entry (java.util.jar.JarInputStream would hold it back from the entries).
 */
public class JarReader extends ZipReader
{
  public JarReader (DescribedInputStream input, int level)
  {
    super (input, level);
  }
}
