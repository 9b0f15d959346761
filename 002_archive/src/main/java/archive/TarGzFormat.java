/*
 * Registers the tar.gz format under the extensions "tar.gz" and "gtar" and the MIME type
 * application/x-gtar, declares a compression-level option from 0 to 9, and opens entries with
 * TarReader.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.xml.XmlDocDefinition;

import java.io.IOException;

public class TarGzFormat implements FormatHandler {
    public static final String[] EXTENSIONS = { "tar.gz", "gtar" };
    /**
     * application/x-gtar is also listed in TarFormat.MIME_TYPES.
     */
    public static final String[] MIME_TYPES = {
            "application/x-gtar"
    };
    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];
    public static final String DEFAULT_MIME_TYPE = MIME_TYPES[0];
    
    public TarGzFormat() {
        m_options = new XmlDocDefinition();
        ElementDefinition option;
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
        // Unlike TarFormat, this passes the flag true to TarReader and does not forward
        // def_comple_lvl.
        EntryReader reader = new TarReader(in, true);
        return reader;
    }
    private XmlDocDefinition m_options;
}
