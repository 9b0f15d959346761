/*
 * Abstract base for matchers that decide which files a FileSystemCompiler takes up. accepts gates
 * a file by readability and by its optional list of sub-matchers, asking each one through
 * matchesSource. process pulls the next file from a source and, for an including matcher only,
 * extracts construct metadata and then passes the file to the compiler's visitFile.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

import java.io.File;
import java.util.List;

public abstract class FileMatcher {

  private String name, label, description;
  private boolean active;
  private Boolean include;
  private int limit;
  private List filters;
  private ArchiveSpec archiveSpec;
  private ConstructMetadata metadata;
  private NamedFilter namedFilter;

  /**
   * Starts active with include set to false rather than null, so hasInclude reports true. It has
   * no limit (-1) and no filters, metadata, archive spec or named filter.
   */
  public FileMatcher(String name) {
    this.name = name;

    this.label = null;
    this.description = null;
    this.active = true;
    this.include = false;
    this.limit = -1;
    this.filters = null;
    this.metadata = null;
    this.archiveSpec = null;
    this.namedFilter = null;
  }

  public String getName() {
    return this.name;
  }

  public String getDisplayName() {
    if (getName() == null)
      return "<unnamed>";
    else
      return getName();
  }

  /**
   * Tells an include flag that was never given (null) apart from an explicit true or false.
   * setInclude(null) makes it unset again.
   */
  public boolean hasInclude() {
    if (include == null)
      return false;
    return true;
  }

  public boolean getInclude() {
    if (include == null)
      return false;
    return this.include.booleanValue();
  }
  
  public void setInclude(Boolean value){
    this.include = value;  
  }

  public ConstructMetadata getMetadata() {
    return this.metadata;
  }

  /**
   * Any limit of -1 or lower means none, and getLimit reports such values as 0, so call hasLimit
   * first.
   */
  public boolean hasLimit() {
    if (this.limit <= -1)
      return false;

    return true;
  }

  public int getLimit() {
    if (this.limit < 0)
      return 0;
    return this.limit;
  }

  public String getLabel() {
    return this.label;
  }

  public String getDescription() {
    return this.description;
  }

  public NamedFilter getNamedFilter() {
    return this.namedFilter;
  }

  public ArchiveSpec getArchive() {
    return this.archiveSpec;
  }

  /**
   * A null filter list accepts every readable file. Otherwise the file is accepted as soon as one
   * sub-matcher matches, and the remaining sub-matchers are not asked.
   */
  public boolean accepts(FileSystemCompiler compiler, File file) {
    if (!file.canRead())
      return false;

    if (this.filters == null)
      return true;

    // we 'reify' the File once so it can be passed to every filter
    SingleFileSource fileSource = new SingleFileSource(file);

    for (int x = 0; x < this.filters.size(); x++) {
      FileMatcher sub = (FileMatcher) this.filters.get(x);
      if (sub.matchesSource(compiler, fileSource))
        return true;
    }

    return false;
  }

   // /////////////////////////////////////////////////////
  // abstract operations
  // /////////////////////////////////////////////////////
   // returns true if we match this source
  public abstract boolean matchesSource(FileSystemCompiler compiler,
      FileSource src);

  // consumes a source
  public boolean process(FileSystemCompiler compiler, FileSource src,
      FileVisitor vr, boolean entriesOnly, boolean strict)
      throws ConstructMetadataException, ExTerminated {
    // The source is advanced even when this matcher does not include the file, so an excluded file
    // is consumed and the call returns true without visiting it.
    File file = src.next();
    if (getInclude() == true) {
      if (getMetadata() != null) {
        try {
          // Any failure from metadata extraction, checked or not, becomes a
          // ConstructMetadataException naming the file, and visitFile is then not reached.
          getMetadata().process(src, file);
        } catch (Throwable t) {
          throw new ConstructMetadataException(file, t);
        }
      }

      return compiler.visitFile(this, file.getAbsolutePath(), file, vr,
          entriesOnly, strict);
    }

    return true;
  }
}
