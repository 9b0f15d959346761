/*
 * Collects an export manifest as an XML document in memory and saves it as export-manifest.xml.
 * Setters fix the export settings, then writeSettings records the start time and writes settings,
 * licences and metrics. recordAsset, recordLicence and incrementProcessed add entries and counts
 * while the export runs. finishMetrics completes the metrics section, writeManifest or
 * writeManifestTo save the document, and close releases the writer and document.
 */
package archive;

import arc.xml.XmlDocMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DownloadIndex {

	private File exportDir;
	private boolean assetsWithContentOnly;
	private String collisionPolicy;
	private String metadataProfile;
	private boolean decompress;
	private String whereClause;
	private List layoutPaths;
	private long selectedCount;
	private long totalSize;
	private long processedCount;
	private long exportedCount;
	private long startTime;
	private String context;
	private boolean contentExport;
	private String assetNaming;
	private XmlDocHandler manifestWriter;
	private XmlDocMaker manifest;
	private ExportFilesSpec licences;

	/**
	 * Defaults: collisions rename, decompress and content export on; the document starts with a
	 * root named manifest.
	 */
	public DownloadIndex(File exportDir) {
		this.exportDir = exportDir;
		this.collisionPolicy = "rename";
		this.decompress = true;
		this.contentExport = true;
		this.metadataProfile = null;
		this.layoutPaths = null;
		this.whereClause = null;
		this.selectedCount = 0L;
		this.totalSize = 0L;
		this.processedCount = 0L;
		this.exportedCount = 0L;
		this.context = null;
		this.assetNaming = null;
		this.manifest = new XmlDocMaker("manifest");
		this.manifestWriter = new XmlDocHandler(this.manifest);
	}

	public void setDecompress(boolean v) {
		this.decompress = v;
	}

	public void setContentExport(boolean v) {
		this.contentExport = v;
	}
	
	public void setLicences(ExportFilesSpec licences) {
		this.licences = licences;
	}

	public void setCollisionPolicy(String v) {
		this.collisionPolicy = v;
	}

	public void setAssetsWithContentOnly(boolean v) {
		this.assetsWithContentOnly = v;
	}

	public void setMetadataProfile(String v) {
		this.metadataProfile = v;
	}

	public void setLayoutPaths(List v) {
		this.layoutPaths = v;
	}

	public void setWhereClause(String v) {
		this.whereClause = v;
	}

	public void setContext(String v) {
		this.context = v;
	}

	public void setAssetNaming(String v) {
		this.assetNaming = v;
	}

	public void setSelectedCount(long selectedCount) {
		this.selectedCount = selectedCount;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/**
	 * Must run before finishMetrics, which reads startTime and adds to the metrics element created
	 * here; metrics starts with the selected count and total size given through the setters.
	 */
	public void writeSettings() {
		this.startTime = SystemTime.currentTimeMillis();

		manifestWriter.startElement("settings");
		manifestWriter.writeBooleanElement("assets-with-content-only",
				this.assetsWithContentOnly);
		manifestWriter.writeBooleanElement("content-export",
				this.contentExport);
		manifestWriter.writeElement("collisions", this.collisionPolicy);
		manifestWriter.writeBooleanElement("decompress", this.decompress);
		manifestWriter.writeElement("context", this.context);
		manifestWriter.writeElement("asset-naming", this.assetNaming);
		// The flag is derived from whether a profile was set, and the profile name follows only
		// when one was.
		manifestWriter.writeBooleanElement("metadata",
				(this.metadataProfile != null));
		if (this.metadataProfile != null) {
			manifestWriter.writeElement("metadata-profile", this.metadataProfile);
		}
		if (this.whereClause != null) {
			manifestWriter.writeElement("where", this.whereClause);
		}
		if (this.layoutPaths != null) {
			manifestWriter.startElement("layout");
			for (Iterator it = this.layoutPaths.iterator(); it.hasNext();) {
				String lp = (String) it.next();
				manifestWriter.writeElement("path", lp);
			}
			manifestWriter.endElement();
		}
		manifestWriter.endElement();
		
		if (this.licences != null) {
			manifestWriter.startElement("licences");
			for(Licence l : (List<Licence>) this.licences.getLicences()) {
				manifestWriter.writeElement("licence", l.getLicenceId());
			}
			manifestWriter.endElement();
		}
		
		manifestWriter.startElement("metrics");
		manifestWriter.startElement("assets");
		manifestWriter.writeElement("size", new String[] { "unit", "bytes" },
				String.valueOf(this.totalSize));
		manifestWriter.writeElement("selected",
				String.valueOf(this.selectedCount));
		manifestWriter.endElement();
		manifestWriter.writeDateElement("started", Calendar.getInstance()
				.getTime());
		manifestWriter.endElement();
	}

	public void incrementProcessed() {
		this.processedCount++;
	}

	/**
	 * Counts an exported asset and appends an element named after the file; path is the parent
	 * folder with the export directory's absolute path removed, e.g. /exp/a/b/x.dat under /exp
	 * gives /a/b, and licence joins the licence ids with commas.
	 */
	public void recordAsset(long id, long version, String nsp, long size,
			List licences, File outputFile) {
		this.exportedCount++;
		String licencesString = null;
		if (licences != null) {
			licencesString = TextUtils.join(licences.iterator(), ",");
		}
		String[] attrs = {
				"id",
				String.valueOf(id),
				"version",
				String.valueOf(version),
				"ns",
				nsp,
				"path",
				outputFile.getParent().replace(this.exportDir.getAbsolutePath(),
						""), "size", String.valueOf(size), "licence",
				licencesString };
		manifestWriter.writeElement("asset", attrs, outputFile.getName());
	}

	/**
	 * A non-content licence is listed with .xml appended to the file name, and the content
	 * attribute is given only as true for content.
	 */
	public void recordLicence(long licenceId, boolean isContent, File outputFile) {

		String[] attrs = {
				"id",
				String.valueOf(licenceId),
				"path",
				outputFile.getParent().replace(this.exportDir.getAbsolutePath(),
						""), "content", isContent ? String.valueOf(isContent) : null };
		manifestWriter.writeElement("licence", attrs, outputFile.getName() + (!isContent ? ".xml" : ""));
	}

	/**
	 * Adds the completion time, processed and exported counts and elapsed time to the metrics
	 * written by writeSettings; e.g. a start at 1000 ms and a finish at 4500 ms records a duration
	 * of 3500 ms.
	 */
	public void finishMetrics() {
		XmlElement metrics = this.manifest.getRoot().findNode("metrics");
		metrics.addChild(new XmlElement("completed", Calendar.getInstance()
				.getTime()));
		XmlElement assets = metrics.findNode("assets");
		assets.addChild(new XmlElement("processed",
				new Long(this.processedCount)));
		assets.addChild(new XmlElement("exported",
				new Long(this.exportedCount)));
		XmlElement duration = new XmlElement("duration", new Long(
				SystemTime.currentTimeMillis() - this.startTime));
		duration.addAttribute(new XmlAttribute("unit", "ms"));
		metrics.addChild(duration);
	}

	public void writeManifest() throws IOException {
		this.writeManifestTo(this.exportDir);
	}
	
	/**
	 * An existing manifest is kept and the new one goes to FileNamer's next free name; the root's
	 * text is written as UTF-8 after the parent folders are made.
	 */
	public void writeManifestTo(File directory) throws IOException {
		XmlElement root = this.manifest.getRoot();

		if (root == null) {
			/* Not much to do for us. */
			return;
		}

		File manifestFile = new File(directory, "export-manifest.xml");
		
		if (manifestFile.exists() == true) {
			manifestFile = FileNamer.nextAvailableWithSuffix(manifestFile, null);
		}

		manifestFile.getParentFile().mkdirs();

		FileOutputStream fos = new FileOutputStream(manifestFile);
		try {
			fos.write(root.toString().getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}

	/**
	 * Drops the writer and document, so call it only after the manifest has been saved.
	 */
	public void close() {
		if (this.manifestWriter != null) {
			this.manifestWriter.finish();
		}

		this.manifestWriter = null;

		if (this.manifest != null) {
			this.manifest.reset();
		}

		this.manifest = null;
	}

}
