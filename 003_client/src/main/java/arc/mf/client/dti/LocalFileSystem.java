/*
 * Lists local roots and directory contents by running file.root.list and file.list through
 * LocalAgent, and turns the returned directory and file elements into DTIDirectory and DTIFile
 * objects. Results go to a FileHandler as a start index, an end index, a total and the list. An
 * error or an empty reply gives (0, 0, 0, null). Directories always come before files.
 */
package arc.mf.client.dti;

import arc.mf.client.LocalAgent;
import arc.mf.client.Output;
import arc.mf.client.ResponseHandler;
import arc.mf.client.dti.file.DTIDirectory;
import arc.mf.client.dti.file.DTIFile;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import java.util.List;
import java.util.Vector;

public class LocalFileSystem {

	protected LocalFileSystem() {
	}

	/**
	 * True only when DTI.enabled() is true.
	 */
	public boolean enabled() {

		if (!DTI.enabled()) {
			return false;
		}
		return true;
	}

	public void roots(final FileHandler fh) {
		LocalAgent.execute("file.root.list", new ResponseHandler() {

			@Override
			public void processError(Throwable se) {
				fh.process(0, 0, 0, null);
				LocalAgent.handleError("file.root.list", se);
			}

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				List<XmlElement> des = xe.elements("directory");
				if (des == null) {
					fh.process(0, 0, 0, null);
					return;
				}
				List<LocalFile> files = new Vector<LocalFile>(des.size());
				for (XmlElement de : des) {
					files.add(new DTIDirectory(de));
				}
				// End is the last index, so three roots give process(0, 2, 3, files).
				int end = files.isEmpty() ? 0 : files.size() - 1;
				fh.process(0, end, files.size(), files);
			}
		});
	}

	public void files(final LocalFile.Filter f, final String path,
			final long start, final long end, final FileHandler fh) {

		XmlStringWriter w = new XmlStringWriter();
		if (f != LocalFile.Filter.ANY) {
			if (f == LocalFile.Filter.DIRECTORIES) {
				w.add("type", "directory");
			} else {
				w.add("type", "file");
			}
		}
		// Requested window size; for example start 10 and end 60 asks for 50 entries. A window
		// wider than an int is capped, and only in that case does a directory listing ask the
		// agent to sort.
		long size = (end - start);
		if (size > Integer.MAX_VALUE) {
			size = Integer.MAX_VALUE;
			if (f == LocalFile.Filter.DIRECTORIES) {
				w.add("sort", true);
			}
		}
		w.add("path", path);
		w.add("idx", start);
		w.add("size", (int) size);

		LocalAgent.execute("file.list", w.document(), new ResponseHandler() {

					@Override
					public void processError(Throwable se) {
						// Unlike roots, errors here are not passed to LocalAgent.handleError.
						fh.process(0, 0, 0, null);
					}

					@Override
					public void processResponse(XmlElement xe,
							List<Output> outputs) {
						try {

							XmlElement te = xe.element("task");
							XmlElement tfe = te.element("files");

							List<XmlElement> des = tfe.elements("directory");
							List<XmlElement> fes = tfe.elements("file");

							if (des == null && fes == null) {
								fh.process(0, 0, 0, null);
								return;
							}

							int size = (des == null ? 0 : des.size());
							size += (fes == null ? 0 : fes.size());

							List<LocalFile> files = new Vector<LocalFile>(size);
							if (des != null) {
								for (XmlElement de : des) {
									files.add(new DTIDirectory(de));
								}
							}
							if (fes != null) {
								for (XmlElement fe : fes) {
									files.add(new DTIFile(fe));
								}
							}

							// Last index of the returned page; start 10 with 5 entries gives 14.
							// The total comes from the task element.
							long end = start
									+ (files.isEmpty() ? 0 : files.size() - 1);
							long total = te.longValue("total");
							fh.process(0, end, total, files);
						} catch (Throwable t) {
							// A missing task or files element also ends here, because the
							// resulting null dereference is caught.
							fh.process(0, 0, 0, null);
							LocalAgent.handleError("file.list", t);
						}
					}
				});
	}

	/**
	 * Always returns null, whatever the path and size.
	 */
	public String iconURL(String path, int size) {
		return null;
	}
}
