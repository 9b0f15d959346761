/*
 * Strips everything up to the last dot of a class name, so "a.b.C" gives "C".
 */
package arc.mf.client.util;

import com.google.gwt.regexp.shared.RegExp;

public class ClassUtil {

	static final RegExp STRIP_PACKAGE_RE = RegExp.compile(".*\\.");

	public static String stripPackage(String className) {
		return STRIP_PACKAGE_RE.replace(className, "");
	}

}
