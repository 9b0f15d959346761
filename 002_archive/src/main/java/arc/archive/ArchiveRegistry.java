package arc.archive;

import archive.DescribedInputStream;
import archive.EntryReader;
import archive.FormatHandler;
import archive.AbstractStream;
import archive.Factory;
import archive.MimeHandlerFactory;
import archive.MimeType;

import java.util.List;
import java.util.Vector;

public class ArchiveRegistry {

    public static String compressionLevelKey = "compression-level";

    private static List handlers = new Vector();

    // MimeHandlerFactory entries, kept apart from the FormatHandler list above.
    private static List mimeHandlers = new Vector();

    public static void registerHandler(FormatHandler handler) {
        handlers.add(handler);
    }

    public static FormatHandler findHandler(MimeType context) {
        for (int i = 0; i < handlers.size(); i++) {
            FormatHandler handler = (FormatHandler) handlers.get(i);
            final String[] aliases = handler.getSupportedExtensions();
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

    // Named apart from findHandler(MimeType) above, which looks up the FormatHandler list.
    public static MimeHandlerFactory findFactory(MimeType mt) {
        for (int i = 0; i < mimeHandlers.size(); i++) {
            MimeHandlerFactory handler = (MimeHandlerFactory) mimeHandlers.get(i);
            final String[] types = handler.getSupportedTypes();
            if (types == null) continue;
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(mt.getName())) {
                    return handler;
                }
            }
        }
        return null;
    }

    public static Factory create(AbstractStream ios, MimeType type) {
        return create(ios, type, 1);
    }

    public static Factory create(AbstractStream ios, MimeType type, int mode) {
        try {
            MimeHandlerFactory handler = findFactory(type);
            if (handler == null) {
                throw new Exception("The archive type '" + type.getName() + "' is not supported)");
            }
            return handler.createHandler(ios, type, mode);
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
