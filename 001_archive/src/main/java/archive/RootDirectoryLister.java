package archive;

import java.io.File;

/**
 * Lists the file system roots of this machine: a files element of directory entries.
 */
public class RootDirectoryLister {

	public String list() {
		XmlStringWriter w = new XmlStringWriter();
		w.startElement("files");
		for (File root : File.listRoots()) {
			FileInfoWriter.write(w, root);
		}
		w.endElement();
		return w.getResult();
	}
}
