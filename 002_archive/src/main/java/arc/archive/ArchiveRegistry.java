/*
 * Keeps a static list of format handlers and picks one for a MIME type by exact, case-sensitive
 * comparison of its name with each handler's supported type names. openArchive hands the stream to
 * the chosen handler, with compression level 1 unless one is given. Failures, including an
 * unsupported type, propagate as the original exception without being declared.
 */
package arc.archive;

import archive.DescribedInputStream;
import archive.EntryReader;
import archive.FormatHandler;
import archive.MimeType;

import java.util.List;
import java.util.Vector;

public class ArchiveRegistry {

    public static String compressionLevelKey = "compression-level";

    /**
     * Registration order matters, because the first handler that matches wins and handlers are
     * never removed.
     */
    private static List handlers = new Vector();

    public static void registerHandler(FormatHandler handler) {
        handlers.add(handler);
    }

    /**
     * Returns null when no handler matches; a handler that reports a null alias array is skipped
     * rather than failing the search.
     */
    public static FormatHandler findHandler(MimeType context) {
        for (int i = 0; i < handlers.size(); i++) {
            FormatHandler handler = (FormatHandler) handlers.get(i);
            final String[] aliases = handler.getSupportedMimeTypes();
            if (aliases == null) continue;
            for (int j = 0; j < aliases.length; j++) {
                if (aliases[j].equals(context.getName())) {
                    return handler;
                }
            }
        }
        return null;
    }

    public static boolean isSupported(MimeType context) {
        FormatHandler handler = findHandler(context);
        if (handler == null) {
            return false;
        }
        return true;
    }

    public static EntryReader openArchive(DescribedInputStream in, MimeType context) {
        // Level 1 is the default for callers that do not choose one.
        return openArchive(in, context, 1);
    }

    public static EntryReader openArchive(DescribedInputStream in, MimeType context, int compressionLevel) {
        try {
            FormatHandler handler = findHandler(context);
            if (handler == null) {
                throw new Exception("The archive type '" + context.getName() + "' is not supported)");
            }
            return handler.open(in, context, compressionLevel);
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * The cast to T is erased at runtime, so any checked exception escapes unchanged without a
     * throws clause; the return type lets callers write "throw sneakyThrow(...)" so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
