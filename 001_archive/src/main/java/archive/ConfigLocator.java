/*
 * Resolves the configuration directory and builds files and property stores inside it. The
 * directory comes from the arcitecta.config system property, or else is a .Arcitecta folder in the
 * user's home, and the property is read again on every call.
 */
package archive;

import java.io.File;

public class ConfigLocator {

	public File getConfigDir() {
		String p = System.getProperty("arcitecta.config");
		if (p==null) {
			File userHome = new File(System.getProperty("user.home"));
			return new File(userHome, ".Arcitecta");
		} else {
			return new File(p);
		}
	}

	public File getConfigFile(String name) {
		File configDir = getConfigDir();
		return new File(configDir, name);
	}

	public File getAltConfigFile(String name) {
		File configDir = getConfigDir();
		return new File(configDir, name);
	}
	
	public PropertiesStore openProperties(String ns) {
		File cd = getConfigDir();
		File pf = new File(cd, propertiesFileName(ns));
		PropertiesStore store = new PropertiesStore(pf);
		return store;
	}
	
	/**
	 * A null namespace gives properties.xml, and "ui" gives ui-properties.xml.
	 */
	private String propertiesFileName(String ns) {
		if (ns==null) {
			return "properties.xml";
		} else {
			return String.format("%s-properties.xml", ns);
		}
	}
}
