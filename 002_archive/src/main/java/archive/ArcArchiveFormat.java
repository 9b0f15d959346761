package archive;

import java.io.IOException;

/**
 * Handler for the native archive format ("application/arc-archive", which the upload jobs give
 * multi-file content). ReaderFactory picks the binary or the text reader from the stream's header.
 * Like the other handlers it answers to its MIME type.
 */
public class ArcArchiveFormat implements FormatHandler {
    /**
     * The one type this handler answers to; getSupportedMimeTypes hands out this same array.
     */
    public static final String[] MIME_TYPES = { "application/arc-archive" };

    @Override
    public String[] getSupportedMimeTypes() {
        return MIME_TYPES;
    }

    /**
     * Nothing is read here; choosing the binary or the text reader from the header is left to
     * ReaderFactory.
     */
    @Override
    public EntryReader open(DescribedInputStream in,
            MimeType context, int initialFlags) throws IOException {
        // ReaderFactory.createReader takes the same three arguments; the int goes on unchanged.
        return ReaderFactory.createReader(in, context, initialFlags);
    }
}
