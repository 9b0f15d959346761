package archive;

import java.util.List;

public class FileInfo {
	private String name = null;
	private String path = null;
	private String mimeType = null;
	/**
	 * Size, created and modified use -1 to mean unknown. The signature, archive spec and text
	 * fields stay null until set.
	 */
	private long size = -1;
	private long created = -1;
	private long modified = -1;
	private ChecksumSource signature = null;
	private ArchiveSpec archive = null;
	private String category = null;
	private List attributes = null;
	private String reference = null;

	public FileInfo() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String type) {
		this.mimeType = type;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCreated() {
		return this.created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getModified() {
		return this.modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public ChecksumSource getSignature() {
		return this.signature;
	}

	public void setSignature(ChecksumSource sig) {
		this.signature = sig;
	}

	/**
	 * Same as setSignature, under the name the compiler uses.
	 */
	public void setChecksumSource(ChecksumSource sig) {
		setSignature(sig);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAttributes(List attributes) {
		this.attributes = attributes;
	}

	public String getReference() {
		return this.reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ArchiveSpec getArchive() {
		return this.archive;
	}

	public void setArchive(ArchiveSpec archiveSpec) {
		this.archive = archiveSpec;
	}

	/*
	 * The names the consumers of the compiler's matches use for the members above.
	 */

	/** The construct's category: the content's logical type. */
	public String getLogicalType() {
		return this.category;
	}

	/** Same as getMimeType: the type the content is encapsulated in. */
	public String getEncapsulationType() {
		return getMimeType();
	}

	/** Same as getCreated: when the content's acquisition started, or -1. */
	public long getAcquisitionStart() {
		return getCreated();
	}

	/** Same as getModified: when the content's acquisition ended, or -1. */
	public long getAcquisitionEnd() {
		return getModified();
	}

	/** Same as getArchive: what the request says of the archive the content is packed in. */
	public ArchiveSpec getAdditional() {
		return getArchive();
	}

	/** Same as getSignature. */
	public ChecksumSource getChecksumSource() {
		return getSignature();
	}
}
