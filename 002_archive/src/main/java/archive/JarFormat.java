/*
 * Registers the jar format with its extension and MIME types, declares a single compression-level
 * option, and opens a JarReader over an input stream with the default compression level it is
 * given.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.xml.XmlDocDefinition;

import java.io.IOException;

public class JarFormat implements FormatHandler {
    public static final String[] EXTENSIONS = {"jar"};
    public static final String[] MIME_TYPES = {
            "application/java-archive", "application/jar", "application/x-jar"
    };
    /**
     * The first entries serve as defaults: "jar" and "application/java-archive".
     */
    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];
    public static final String DEFAULT_MIME_TYPE = MIME_TYPES[0];
    
    public JarFormat() {
        m_options = new XmlDocDefinition();
        ElementDefinition option;
        // The option is keyed by ArchiveRegistry.compressionLevelKey and ranges from 0, no
        // compression, to 9, maximum.
        option = new ElementDefinition(ArchiveRegistry.compressionLevelKey,
                new IntegerRange(0, 9, 10),
                "Compression level. 0 is for no compression and 9 is the maximum", 0, 1);
        m_options.add(option);
    }
    
    @Override
    public String[] getSupportedMimeTypes() {
        return MIME_TYPES;
    }
    
    @Override
    public EntryReader open(DescribedInputStream in,
            MimeType context, int def_comple_lvl) throws IOException {
        EntryReader reader = new JarReader(in, def_comple_lvl);
        return reader;
    }
    private XmlDocDefinition m_options;
}
