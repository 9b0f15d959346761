/*
 * Registers the tar format with its extension and two MIME types and opens a TarReader over a
 * stream, passing on the given default compression level; unlike the jar and zip formats it
 * declares no options.
 */
package archive;

import arc.xml.XmlDocDefinition;

import java.io.IOException;

public class TarFormat implements FormatHandler {
    public static final String[] EXTENSIONS = { "tar" };
    public static final String[] MIME_TYPES = { "application/x-tar", "application/x-gtar" };
    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];
    public static final String DEFAULT_MIME_TYPE = MIME_TYPES[0];
    
    public TarFormat() {
        m_options = new XmlDocDefinition();
    }
    
    @Override
    public String[] getSupportedMimeTypes() {
        return MIME_TYPES;
    }
    
    @Override
    public EntryReader open(DescribedInputStream in,
            MimeType context, int def_comple_lvl) throws IOException {
        EntryReader reader = new TarReader(in, def_comple_lvl);
        return reader;
    }
    
    private XmlDocDefinition m_options;
}
