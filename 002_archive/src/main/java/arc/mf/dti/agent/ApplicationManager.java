package arc.mf.dti.agent;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens files with the application the desktop associates with them.
 */
public class ApplicationManager {

	/**
	 * Throws ExNoDesktop when the platform has no desktop that can open files, for example when
	 * running headless.
	 */
	public static void open(File file) throws ApplicationManager.ExNoDesktop, IOException {

		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {

			throw new ApplicationManager.ExNoDesktop();
		}

		Desktop.getDesktop().open(file);
	}

	/**
	 * No desktop is available to open files.
	 */
	public static class ExNoDesktop extends Exception {

		public ExNoDesktop() {

			super("No desktop available to open files");
		}
	}
}
