/*
 * Keeps a process-wide list of MIME handler factories and picks one to build an archive Factory
 * for a stream. registerHandler appends to the list, and findHandler scans it in registration
 * order. The first factory whose supported-type names contain the MIME type's name wins. create
 * uses the factory it finds and rethrows any failure unchecked.
 */
package arc.archive;

import archive.AbstractStream;
import archive.Factory;
import archive.MimeHandlerFactory;
import archive.MimeType;

import java.util.List;
import java.util.Vector;

public class ArchiveRegistry 
{
	// Property key for the archive compression level.
	  static public String compressionLevelKey="compression-level";
	  
	public static void registerHandler(MimeHandlerFactory handler) {
		handlers.add(handler);
	}

	public static MimeHandlerFactory findHandler(MimeType mt) {
		int i, j;
		MimeHandlerFactory h;
		String[] types;

		for (i=0; i<handlers.size(); i++) {
			h = (MimeHandlerFactory)handlers.get(i);
			types = h.getSupportedTypes();
			if (types != null) {
				for (j=0; j<types.length; j++) {
					// Names are compared by exact, case-sensitive equality. If two handlers list
					// the same name, the one registered first is returned.
					if (types[j].equals(mt.getName())) {
						return h;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Checks if a mime type is supported without creating a handler.
	 */
	public static boolean isSupported(MimeType mt) {
		if (findHandler(mt) == null) {
			return false;
		}
		return true;
	}
	
	public static Factory create(AbstractStream ios, MimeType type) {
		// Passes mode 1 to createHandler when the caller gives no mode.
		return create(ios, type, 1);
	}

	public static Factory create(AbstractStream ios, MimeType type, int mode) {
		try {
			    MimeHandlerFactory h = findHandler(type);
			    if (h != null) {
			    	return h.createHandler(ios, type, mode);
			    } else {
				// Thrown inside the try, so an unsupported type reaches the caller through
				// sneakyThrow like any handler failure.
				throw new Exception("The archive type '" + type.getName() + "' is not supported)");
			    }    
		} catch (Throwable e) {
			// sneakyThrow always throws. The throw statement only lets the method compile without
			// a return, and callers see the original checked exception without a throws clause.
			throw sneakyThrow(e);
		}
	}

	// Rethrows the throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private static List handlers = new Vector();
}
