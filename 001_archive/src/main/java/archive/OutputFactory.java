package archive;

import java.io.IOException;
import java.io.OutputStream;

public class OutputFactory {
    public static OutputWriter create(OutputStream out, int compressionLevel, boolean isServer)
        throws IOException {
        return create(out, compressionLevel, null, isServer);
    }

    /**
     * The int is the compression level (the rule's archive method; 0 stores the data). The charset
     * is passed through while isServer is ignored; the writer is always built with true as its
     * last argument, so records carry a CRC.
     */
    public static OutputWriter create(OutputStream out, int compressionLevel, String charset, boolean isServer)
        throws IOException {
        return new BufferedOutputWriter(out, compressionLevel, charset, true);
    }
}
