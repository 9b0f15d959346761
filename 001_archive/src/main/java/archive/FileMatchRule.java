/*
 * Base rule whose process step takes the next file from the source and then either consumes it or
 * descends into it. A consuming rule first builds metadata over the file's children, then hands
 * the file and its absolute path to compiler.consume. A non-consuming rule handles only
 * directories, by compiling a new FileIterator over their contents, and returns false for plain
 * files.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

public abstract class FileMatchRule extends CompileTask {
  public FileMatchRule(String name) {
    super(name);
  }

  @Override
  public boolean process(FileSystemCompiler compiler, FileSource file, FileVisitor handler, boolean createServerIndex, boolean computeCheckSum) throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
    File f = file.next();

    if (isConsume()) {
        if (metadata() != null) {
            try {
                metadata().construct(new FileIterator(f), f);
            } catch(Throwable t) {
                throw new ConstructMetadata.ConstructMetadataException(f,t);
            }
        }
        return compiler.consume(this, f.getAbsolutePath(), f, handler, createServerIndex, computeCheckSum);
    } else {
      if (!f.isDirectory()) {
        return false;
      }
      if (!compiler.compile(new FileIterator(f), handler, createServerIndex, computeCheckSum)) {
        return false;
      }
      return true;
    }
  }
}
