package archive;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the entries of a folder, of the kind given, by name: a files element of directory and file
 * entries (FileInfoWriter); a folder that can't be listed gives none.
 */
public class FileAndDirectoryLister {

	private final String path;
	private final FileKind kind;

	public FileAndDirectoryLister(String path) {
		this(path, FileKind.ANY);
	}

	FileAndDirectoryLister(String path, FileKind kind) {
		this.path = path;
		this.kind = kind;
	}

	public String list() {
		// listFiles gives null for a missing path, a non-folder or an unreadable folder; the files
		// element is then empty.
		File[] entries = new File(path).listFiles();
		XmlStringWriter w = new XmlStringWriter();
		w.startElement("files");
		if (entries != null) {
			// Plain String order, so case-sensitive: "B" sorts before "a".
			Arrays.sort(entries, Comparator.comparing(File::getName));
			for (File f : entries) {
				if (kind.accept(f)) {
					FileInfoWriter.write(w, f);
				}
			}
		}
		w.endElement();
		return w.getResult();
	}
}
