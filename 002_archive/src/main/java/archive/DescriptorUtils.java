/*
 * Returns the text before the first semicolon, or the whole string when there is none.
 */
package archive;

public class DescriptorUtils {
	public static String beforeSemicolon(String desc) {
		int pos = desc.indexOf(';');
		if (pos == -1)
			return desc;
		return desc.substring(0, pos);
	}
}
