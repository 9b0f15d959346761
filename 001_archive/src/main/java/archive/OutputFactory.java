package archive;

import java.io.OutputStream;

public class OutputFactory {
    public static OutputWriter create(OutputStream out, int bufferSize, boolean isServer) {
        return create(out, bufferSize, null, isServer);
    }

    /**
     * The charset is passed through while isServer is ignored; the writer is always built with
     * true as its last argument.
     */
    public static OutputWriter create(OutputStream out, int bufferSize, String charset, boolean isServer) {
        return new BufferedOutputWriter(out, bufferSize, charset, true);
    }
}
