package archive;

import arc.archive.ArchiveXmlOutput;

import java.io.IOException;

/**
 * Writes entries into an archive, as made by OutputFactory; close finishes the archive.
 */
public interface OutputWriter {
    /**
     * Adds the content of the stream as an entry with the given type and name.
     */
    public void addEntry(String type, String name, DescribedInputStream in)
        throws ArchiveXmlOutput.ExInvalidType, IOException;

    public void close()
        throws IOException;
}
