/*
 * Identifies one content of an asset for the download cache, with the file name to store it under.
 * Used as a key in AssetStore's active-download map, so equality decides whether two requests
 * share a download.
 */
package archive;

public class AssetRef2 {

	private long assetId;
	private int version;
	private int contentId;
	private boolean withContent;

	private String fileName;

	public AssetRef2(long assetId, int version, int contentId,
			boolean withContent,
			String fileName) {
		this.assetId = assetId;
		this.version = version;
		this.contentId = contentId;
		this.withContent = withContent;
		this.fileName = fileName;
	}

	public long getAssetId() {
		return this.assetId;
	}

	public int getVersion() {
		return this.version;
	}

	public int getContentId() {
		return this.contentId;
	}

	public boolean getWithContent() {
		return this.withContent;
	}

	public String getFileName() {
		return this.fileName;
	}

	@Override
	public int hashCode() {
		// Uses the low 32 bits of the asset id; equal references always share that id.
		return (int) this.assetId;
	}

	@Override
	public boolean equals(Object obj) {
		// Version and file name are not compared; references differing only there are equal.
		if (obj instanceof AssetRef2) {
			AssetRef2 other = (AssetRef2) obj;

			if (this.getAssetId() != other.getAssetId()) {
				return false;
			}
			if (this.getContentId() != other.getContentId()) {
				return false;
			}
			if (this.getWithContent() != other.getWithContent()) {
				return false;
			}

			return true;
		}
		return false;
	}
}
