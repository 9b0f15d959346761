package arc.file.matching;

import archive.FileCursor;
import archive.Mapping;
import archive.SingleFileSource;
import archive.Store;
import archive.XmlElement;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Provides definition for mapping files to elements to build metadata from
 * Mappings can be defined that will map an entry to a path to a metadata
 * element in the form of an Xml Element.
 * 
 */
public class ConstructMetadata {
	public ConstructMetadata(boolean recursive, boolean strict, List matchers, List filters) {
		this.recursive = recursive;
		this.strict = strict;
		this.myMatchers = matchers;
		this.myFilters = filters;
	}

	/**
	 * @return Returns the recursive.
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * @return Returns the strict.
	 */
	public boolean isStrict() {
		return strict;
	}

	/**
	 * @return Returns the currentElement.
	 */
	public XmlElement getCurrentElement() {
		return currentElement;
	}

	/**
	 * @param currentElement
	 *            The currentElement to set.
	 */
	public void setCurrentElement(XmlElement currentElement) {
		this.currentElement = currentElement;
	}

	/**
	 * @return Returns the rootName.
	 */
	public String getRootName() {
		return rootName;
	}

	/**
	 * @param rootName
	 *            The rootName to set.
	 */
	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	/**
	 * @return Returns the acquisitionStart.
	 */
	public Long getAcquisitionStart() {
		return acquisitionStart;
	}

	/**
	 * @param datetime
	 *            The acquistionStart to set.
	 */
	public void setAcquisitionStart(long datetime) {
		this.acquisitionStart = datetime;
	}

	/**
	 * @return Returns the acquistionEnd.
	 */
	public Long getAcquisitionEnd() {
		return acquisitionEnd;
	}

	/**
	 * @param datetime
	 *            The acquistionEnd to set.
	 */
	public void setAcquisitionEnd(long datetime) {
		this.acquisitionEnd = datetime;
	}

	/**
	 * @return Returns the elements.
	 */
	public List getElements() {
		return entries;
	}

	/**
	 * @param values
	 *            The elements to set.
	 */
	public void setElements(List values) {
		this.entries = values;
	}

	public void reset() {
		currentElement = null;
		this.entries = new ArrayList();
	}

	/**
	 * @return Returns the matchers.
	 */
	public List getMatchers() {
		return myMatchers;
	}

	/**
	 * @return Returns the filters.
	 */
	public List getFilters() {
		return myFilters;
	}

	/**
	 * Same as process, under the name the matchers use.
	 */
	public void apply(FileCursor entry, File file) {
		process(entry, file);
	}

	/**
	 * As apply above, for a group of files collected together: the metadata is built from the
	 * group's first file, whose folder holds the group.
	 */
	public void apply(List files) {
		File file = (File) files.get(0);
		process(new SingleFileSource(file), file);
	}

	public void process(FileCursor entry, File file) {
		File contextRoot = null;

		// Results from a previous file are cleared first, but acquisition times and root name
		// carry over.
		reset();

		if (entry != null) {
			if (isStrict()) {
				if ((getMatchers() != null) && (getMatchers().size() > 0)) {
					// Matchers get the file's directory as context, or the file itself when it is
					// a directory.
					contextRoot = file.getParentFile();
					if (file.isDirectory()) {
						contextRoot = file;
					}

					Mapping purple = null;

					Iterator iter = getMatchers().iterator();
					while (iter.hasNext()) {
						purple = (Mapping) iter.next();
						if (purple != null) {
							// Each matcher adds its entries in matcher order, so duplicates across
							// matchers remain.
							purple.put(file, contextRoot);
							if ((purple.getEntries() != null)) {
								Iterator vals = purple.getEntries().iterator();
								while (vals.hasNext()) {
									XmlElement val = (XmlElement) vals.next();
									getElements().add(val);
								}
							}
						}
					}

					// Rules run before filtering so their added elements are also sorted into
					// fields.
					applyRules(file);

					filterElements();
				}
			}
		}
	}

	private void filterElements() {
		List values = new ArrayList();

		Iterator vals = getElements().iterator();
		while (vals.hasNext()) {
			XmlElement val = (XmlElement) vals.next();
			// Names are compared by value.
			if ("geoshape".equals(val.getName())) {
				// With several geoshape elements the last one wins.
				setCurrentElement(val);
			} else if ("name".equals(val.getName()) && val.hasValue()
					&& (val.getNamespace().length() > 0)) {
				setRootName(val.getNamespace());
			} else if ("asset".equals(val.getName())) {
				// need to interrogate the values within
				parseAcquisitionTimes(val);
			} else {
				// Only elements not taken into a field remain in the element list.
				values.add(val);
			}
		}

		setElements(values);
	}

	public void applyRules(File file) {
		List removeList = new ArrayList();
		List addList = new ArrayList();

		if ((getFilters() != null) && (getFilters().size() > 0)) {
			Iterator iter = getElements().iterator();
			while (iter.hasNext()) {
				XmlElement element = (XmlElement) iter.next();

				XmlElement source = null;
				// Raw-xml elements are offered to filters as is; others are wrapped under a root
				// element first.
				if (element.getName().equals("raw-xml")) {
					source = element;
				} else {
					source = new XmlElement("root");
					source.addChild(element);
				}

				Iterator filterIter = getFilters().iterator();
				while (filterIter.hasNext()) {
					Store red = (Store) filterIter.next();
					if (red.contains(source)) {
						// A filter matching a raw-xml element receives its first child, not the
						// element itself.
						red.put(source.getChild(0), file);
						if (red.getEntries() != null) {
							Iterator newVals = red.getEntries().iterator();
							while (newVals.hasNext()) {
								XmlElement val = (XmlElement) newVals.next();
								addList.add(val);
							}
						}
						// An element is dropped when a matching filter ends up empty; several
						// filters may act on one element.
						if (red.isEmpty())
							removeList.add(element);
					}
				}
			}
		}
		// Removals and additions are deferred so the list is not changed while being iterated.
		if (removeList.size() > 0) {
			Iterator tempArray = removeList.iterator();
			while (tempArray.hasNext()) {
				XmlElement tr = (XmlElement) tempArray.next();
				getElements().remove(tr);
			}
		}
		if (addList.size() > 0) {
			Iterator tempArray = addList.iterator();
			while (tempArray.hasNext()) {
				XmlElement tr = (XmlElement) tempArray.next();
				getElements().add(tr);
			}
		}
	}

	private void parseAcquisitionTimes(XmlElement date) {
		if (date != null) {
			try {
				XmlElement start = date.findElement("acquisition-start");
				// The date text is read from the element's namespace, and blank values are
				// skipped.
				if ((start != null) && (start.getNamespace().length() > 0)) {
					Long datetime = parseDate(start);
					if (datetime != null) {
						setAcquisitionStart(datetime.longValue());
					}
				}

				XmlElement end = date.findElement("acquisition-end");
				if ((end != null) && (end.getNamespace().length() > 0)) {
					Long datetime = parseDate(end);
					if (datetime != null) {
						setAcquisitionEnd(datetime.longValue());
					}
				}
			} catch (Throwable exception) {
			}
		}
	}

	private Long parseDate(XmlElement tag) {
		try {
			// A new formatter on each call, using the default locale for month names and the
			// default time zone.
			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date date = df.parse(tag.getNamespace());
			return date.getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	private boolean recursive;

	private boolean strict;

	private Long acquisitionStart;

	private Long acquisitionEnd;

	private XmlElement currentElement;

	private String rootName;

	private List entries;

	private List myMatchers;

	private List myFilters;

	/**
	 * Building the metadata for a file, or for a group of files, failed. The failure is kept as
	 * the cause.
	 */
	public static class ConstructMetadataException extends Exception {
		public ConstructMetadataException(File file, Throwable cause) {
			super("Failed to construct metadata for " + file + ": " + cause.getMessage(), cause);
		}

		public ConstructMetadataException(List files, Throwable cause) {
			super("Failed to construct metadata for " + files + ": " + cause.getMessage(), cause);
		}
	}

}
