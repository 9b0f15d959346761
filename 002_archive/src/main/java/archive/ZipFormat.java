/*
 * Registers the zip format with its extension and three MIME types, declares one compression-level
 * option, and opens a ZipReader over a stream using the default compression level passed in.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.xml.XmlDocDefinition;

import java.io.IOException;

public class ZipFormat implements FormatHandler {
    
    public static final String[] EXTENSIONS = { "zip" };
    public static final String[] MIME_TYPES = {
            "application/zip", "application/x-zip-compressed", "application/x-zip"
    };
    /**
     * The first entries serve as defaults: "zip" and "application/zip".
     */
    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];
    public static final String DEFAULT_MIME_TYPE = MIME_TYPES[0];
    
    public ZipFormat() {
        m_options = new XmlDocDefinition();
        ElementDefinition option;
        // Keyed by ArchiveRegistry.compressionLevelKey; 0 stores entries without compression and 9
        // compresses most.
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
    public EntryReader open(DescribedInputStream in, MimeType context, int def_comple_lvl) throws IOException {
        EntryReader reader = new ZipReader(in, def_comple_lvl);
        return reader;
    }
    private XmlDocDefinition m_options;
}
