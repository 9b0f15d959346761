package arc.archive;

/**
 * Archive output: holds the error raised when an entry is added to an archive with a type the
 * archive does not accept.
 */
public class ArchiveXmlOutput {

	/**
	 * An archive entry's type is not valid for the archive.
	 */
	public static class ExInvalidType extends Exception {
	}
}
