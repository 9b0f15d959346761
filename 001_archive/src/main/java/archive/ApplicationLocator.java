package archive;

import java.io.File;

/**
 * Finds applications: a path to an executable file, or a name found on the PATH.
 */
public class ApplicationLocator {

	public static boolean exists(String app) {
		// A name holding a separator is a path and is checked directly; otherwise each PATH folder
		// is tried in order.
		if (app.contains(File.separator)) {
			return new File(app).canExecute();
		}
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				if (new File(dir, app).canExecute()) {
					return true;
				}
			}
		}
		return false;
	}
}
